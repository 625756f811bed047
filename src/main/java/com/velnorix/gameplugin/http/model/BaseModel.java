/*
 * Base for models that run one load and report it to a bound IViewModelInterface. start()
 * announces the load and then calls the subclass's onLoad. A subclass that sends a request passes
 * itself to HttpTask, and the reply comes back later through the listeners, which call
 * onParseJsonResult and then the interface. Every callback carries getTag() so the receiver can
 * tell models apart.
 */
package com.velnorix.gameplugin.http.model;

import com.velnorix.gameplugin.http.iterface.IViewModelInterface;
import com.velnorix.gameplugin.http.response.BaseResponse;

/**
 * BaseModel <br>
 * 实现Model的基本接口<br>
 * 
 * Model子类可通过继承这个类来实现不同的读取
 * 
 */
public abstract class BaseModel
{

    /** 需要绑定的数据接口 */
    private IViewModelInterface viewModelInterface;

    public void start(Object... params)
    {
        if (viewModelInterface != null)
        {
            viewModelInterface.onPreLoad(getTag());
        }
        // Only exceptions thrown synchronously by onLoad reach this catch; failures of a queued
        // request are reported by the listeners instead.
        Exception failure = null;
        try
        {
            onLoad(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failure = e;
        }

        if (failure != null && viewModelInterface != null)
        {
            viewModelInterface.onExceptionLoad(getTag(), failure);
        }
    }

    protected abstract void onLoad(Object... params);

    public abstract BaseResponse onParseJsonResult(String response);

    public int getTag()
    {

        // The tag is the instance's hash code, so two live models usually get different tags.
        return hashCode();
    }

    /**
     * @return the viewModelInterface
     */
    public IViewModelInterface getViewModelInterface()
    {
        return viewModelInterface;
    }

    /**
     * @param viewModelInterface
     *            the viewModelInterface to set
     */
    public void setViewModelInterface(IViewModelInterface viewModelInterface)
    {
        this.viewModelInterface = viewModelInterface;
    }

}
