/*
 * Immutable triple set once by the constructor. The class itself never checks or interprets logic
 * or unit; it only hands them back.
 */
package com.weldenex.model;

/**
 * 监控属性规则: 属性名称、比较逻辑与单位
 */
public class MonitorItemRuler {

    private String name;
    private String logic;
    private String unit;

    public MonitorItemRuler(String name, String logic, String unit) {
        this.name = name;
        this.logic = logic;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getLogic() {
        return logic;
    }

    public String getUnit() {
        return unit;
    }
}
