package com.prinerel.pegasus.server.rpc.repository;

import java.util.Arrays;

/**
 * 服务参数，此类内会缓存hashCode用于提升性能
 */
public class ServiceParam {

    private String[] paramClassNames;

    private int hashCode;

    public ServiceParam(String[] paramClassNames) {
        this.paramClassNames = paramClassNames;

        StringBuilder sb = new StringBuilder();
        for (String paramClassName : paramClassNames) {
            sb.append(paramClassName).append("@");
        }
        hashCode = sb.toString().hashCode();
    }

    public int getLength() {
        return paramClassNames.length;
    }

    public String[] getParamClassNames() {
        return paramClassNames;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ServiceParam) {
            // Comparing cached hashes first rejects most mismatches before the element-wise array
            // comparison.
            return hashCode == obj.hashCode() && Arrays.equals(paramClassNames, ((ServiceParam) obj).paramClassNames);
        }

        return false;
    }
}
