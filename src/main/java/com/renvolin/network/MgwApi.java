package com.renvolin.network;

import g.p.d_2;
import g.p.q;

import java.util.HashMap;

/**
 * Each endpoint takes a string map and yields a String, the one type StringConverterFactory
 * converts.
 */
public interface MgwApi {
    @d_2("MI/api/mgw/ApplyCert")
    g.b_2<String> applyCert(@q HashMap<String, String> params);

    @d_2("MI/api/mgw/CertInstallComplete")
    g.b_2<String> certInstallComplete(@q HashMap<String, String> params);

    @d_2("MI/api/mgw/ReNewCert")
    g.b_2<String> renewCert(@q HashMap<String, String> params);

    @d_2("MI/api/mgw/GetFnStatus")
    g.b_2<String> getFnStatus(@q HashMap<String, String> params);

}
