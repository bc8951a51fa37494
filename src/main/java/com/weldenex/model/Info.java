/*
 * Plain holder of eight string values and one int, Ena, each with a getter and setter.
 * MonitorHostExtra keeps instances of it in its Info list.
 */
package com.weldenex.model;

public class Info {
private String Acc;
private String Barid;
private String Flag;
private String IsTp;
private String Tname;
private String Total;
private String Type;
private String Desc;
/**
 * Ena is an int here, while Tics keeps its own Ena as a String, so the same name needs different
 * handling in the two classes.
 */
private int Ena;
public void setTotal(String Total) {
    this.Total = Total;
}
public String getTotal() {
    return Total;
}

public void setType(String Type) {
    this.Type = Type;
}
public String getType() {
    return Type;
}

public void setAcc(String Acc) {
    this.Acc = Acc;
}
public String getAcc() {
    return Acc;
}

public void setBarid(String Barid) {
    this.Barid = Barid;
}
public String getBarid() {
    return Barid;
}

public void setFlag(String Flag) {
    this. Flag = Flag;
}
public String getFlag() {
    return Flag;
}

public void setIsTp(String IsTp) {
    this.IsTp= IsTp;
}
public String getIsTp() {
    return IsTp;
}

public void setTname(String Tname) {
    this.Tname = Tname;
}
public String getTname() {
    return Tname;
}

public int getEna() {
	return Ena;
}
/**
 * The parameter is lowercase ena, so this assigns the capitalized field without needing this.
 */
public void setEna(int ena) {
	Ena = ena;
}
public void setDesc(String Desc) {
    this.Desc = Desc;
}

public String getDesc() {
	return Desc;
}


}
