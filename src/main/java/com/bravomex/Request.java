/*
 * Base for the SDK's requests: execute records the provider, which supplies the API, app key and
 * device id, and then runs the request through RequestBase.
 */
package com.bravomex;

import com.symelio.commons.RequestBase;

public abstract class Request extends RequestBase<Api> {
    public interface  DataProvider extends ApiProvider<Api> {
        String getAppKey();
        String getDeviceId();
    }

    protected DataProvider dataProvider;

    public void execute(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        super.execute(dataProvider);
    }
}
