/*
 * Base for every backend call here. execute keeps the given DataProvider in a field, so subclasses
 * can read credentials and device details and store the returned user id and username, then hands
 * it to RequestBase.
 */
package com.symelio.mypill.geetok.backend;

import com.symelio.commons.RequestBase;

public abstract class Request extends RequestBase<Api> {

    public interface DataProvider extends RequestBase.ApiProvider<Api> {
        String getAppKey();

        String getDeviceId();

        String getLangCode();

        String getDeviceName();

        String getEmail();

        String getToken();

        String getFacebookId();

        String getFacebookName();

        void setUsername(String username);

        void setUserId(String userId);
    }

    protected DataProvider dataProvider;


    public void execute(DataProvider dataProvider){
        this.dataProvider = dataProvider;
        super.execute(dataProvider);
    }



}
