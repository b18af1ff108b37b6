/*
 * Console model of a service: its name and a mutable list of its methods, which starts empty and
 * is returned directly so callers can add to it.
 */
package com.prinerel.pegasus.console.bean;

import java.util.ArrayList;
import java.util.List;

public class ServiceBean {
    private String           name;
    private List<MethodBean> methodList = new ArrayList<MethodBean>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MethodBean> getMethodList() {
        return methodList;
    }
}
