/*
 * Bundles a list of BarChildModel host entries, a list of Route entries and one BarClientSum
 * summary, each with a getter and setter. The setters keep the passed list references, so later
 * edits to those lists show through the getters.
 */
package com.weldenex.model;

import java.util.List;

public class RouteHost {

    private List<BarChildModel> listAppbsinfo;
    private List<Route> listAppRemoting;
    private BarClientSum bcInfo;

    public List<BarChildModel> getListAppbsinfo() {
        return listAppbsinfo;
    }

    public void setListAppbsinfo(List<BarChildModel> listAppbsinfo) {
        this.listAppbsinfo = listAppbsinfo;
    }

    public List<Route> getListAppRemoting() {
        return listAppRemoting;
    }

    public void setListAppRemoting(List<Route> listAppRemoting) {
        this.listAppRemoting = listAppRemoting;
    }

    public BarClientSum getBcInfo() {
        return bcInfo;
    }

    public void setBcInfo(BarClientSum bcInfo) {
        this.bcInfo = bcInfo;
    }
}
