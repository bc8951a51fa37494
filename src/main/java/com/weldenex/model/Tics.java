/*
 * Plain holder for one rule record made of fifteen string values and one int interval, all behind
 * getters and setters. Only Intval is numeric; values such as Hits and Status are kept as text, so
 * callers parse them when they need numbers.
 */
package com.weldenex.model;

public class Tics {
private String Action;
private String Data;
/**
 * Ena is a String here but an int in Info, so code reading both must convert one side.
 */
private String Ena;
private String Hits;
private String ID;
/**
 * Intval is an int while ReIntval is a String, so the two can't be compared without parsing.
 */
private int Intval; //检测间隔
private String Lgc;//条件逻辑
private String Param;
private String Report;
private String ReIntval;
private String Sign;
private String Status;
private String Type;//规则类型
private String Va;//参数值
private String VaType;//参数类型
private String unuse;//暂时不用的值

public void setType(String Type) {
    this.Type = Type;
}
public String getType() {
    return Type;
}

public void setID(String ID) {
    this.ID = ID;
}
public String getID() {
    return ID;
}

public void setEna(String Ena) {
    this.Ena = Ena;
}
public String getEna() {
    return Ena;
}

public void setLgc(String Lgc) {
    this.Lgc = Lgc;
}
public String getLgc() {
    return Lgc;
}

public void setVa(String Va) {
    this.Va = Va;
}
public String getVa() {
    return Va;
}

public void setVaType(String VaType) {
    this.VaType = VaType;
}
public String getVaType() {
    return VaType;
}

/**
 * Setter parameters reuse the capitalized field names, which is why each assignment goes through
 * this.
 */
public void setIntval(int Intval) {
    this.Intval = Intval;
}
public int getIntval() {
    return Intval;
}

public void setHits(String Hits) {
    this.Hits = Hits;
}
public String getHits() {
    return Hits;
}

public void setReport(String Report) {
    this.Report = Report;
}
public String getReport() {
    return Report;
}

public void setReIntval(String ReIntval) {
    this.ReIntval = ReIntval;
}
public String getReIntval() {
    return ReIntval;
}

public void setStatus(String Status) {
    this.Status = Status;
}
public String getStatus() {
    return Status;
}

public void setAction(String Action) {
    this.Action = Action;
}
public String getAction() {
    return Action;
}

public void setParam(String Param) {
    this.Param = Param;
}
public String getParam() {
    return Param;
}

public void setSign(String Sign) {
    this.Sign = Sign;
}
public String getSign() {
    return Sign;
}

public void setData(String Data) {
    this.Data = Data;
}
public String getData() {
    return Data;
}
/**
 * unuse has the same getter and setter pair as every other field.
 */
public void setUnuse(String unuse) {
	this.unuse = unuse;
}
public String getUnuse() {
	return unuse;
}



}
