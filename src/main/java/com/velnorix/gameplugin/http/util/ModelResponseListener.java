/*
 * Volley success listener that parses the reply with the model and reports the outcome to the
 * model's bound interface.
 */
package com.velnorix.gameplugin.http.util;

import com.android.volley.Response;
import com.velnorix.gameplugin.http.model.BaseModel;
import com.velnorix.gameplugin.http.response.BaseResponse;

final class ModelResponseListener implements Response.Listener
{

    private final BaseModel model;

    ModelResponseListener(
            BaseModel model)
    {
        this.model = model;
    }

    @Override
    public final void onResponse(Object response) {
        // HttpRequest delivers a String, so this cast holds for responses coming from it.
        String result = (String) response;
        Loger.d(HttpTask.TAG, "response=" + result);
        try {

            // A null from the parser gives onFailLoad with CODE_FAIL. Code 0 gives onSuccessLoad
            // with the parsed object. Any other code, e.g. 3, gives onFailLoad(tag, 3).
            BaseResponse rsp = model.onParseJsonResult(result);
            if (rsp != null) {
                int code = rsp.getCode();
                if (code == BaseResponse.CODE_SUCCESS) {
                    if (model.getViewModelInterface() != null) {
                        model.getViewModelInterface().onSuccessLoad(
                                model.getTag(), rsp);
                    }
                } else {
                    if (model.getViewModelInterface() != null) {
                        model.getViewModelInterface().onFailLoad(model.getTag(),
                                code);
                    }
                }
            } else
            {
                if (model.getViewModelInterface() != null)
                {
                    model.getViewModelInterface().onFailLoad(model.getTag(), BaseResponse.CODE_FAIL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (model.getViewModelInterface() != null) {
                model.getViewModelInterface().onExceptionLoad(model.getTag(), e);
            }
        }
    }
}
