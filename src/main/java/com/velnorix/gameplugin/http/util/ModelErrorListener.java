/*
 * Volley error listener that forwards any request error to the model's bound interface as
 * onExceptionLoad with the model's tag; with no interface bound, the error is dropped.
 */
package com.velnorix.gameplugin.http.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velnorix.gameplugin.http.model.BaseModel;

final class ModelErrorListener
        implements
            Response.ErrorListener
{

    private final BaseModel model;

    ModelErrorListener(
            BaseModel model)
    {
        this.model = model;
    }

    @Override
    public final void onErrorResponse(VolleyError error)
    {
        if (model.getViewModelInterface() != null)
        {
            model.getViewModelInterface().onExceptionLoad(model.getTag(), error);
        }

    }
}
