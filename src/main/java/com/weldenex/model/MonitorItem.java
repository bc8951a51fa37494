/*
 * Names a node and maps string keys to MonitorItemRuler entries.
 */
package com.weldenex.model;

import java.util.Map;

public class MonitorItem {  
	  
    /** 
     * 节点名称
     */  
    private String name;  
  
    /** 
     * 节点监控属性规则集合
     */  
    private Map<String, MonitorItemRuler> rulers;  
  
    public MonitorItem() {  
    }  
  
    public MonitorItem(String name, Map<String, MonitorItemRuler> rulers) {
        this.name = name;  
        this.rulers = rulers;
    }  
  
    public String getName() {
        return name;  
    }  
  
    public void setName(String name) {
        this.name = name;  
    }  
  
    public Map<String, MonitorItemRuler> getRulers() {
        return rulers;  
    }  
  
    public void setRulers(Map<String, MonitorItemRuler> rulers) {
        this.rulers = rulers;  
    }  
  
    @Override  
    public String toString() {  
        // Joins the name, a colon and the map's own string form, then CR LF. Name "cpu" with an
        // empty HashMap gives "cpu:{}\r\n", and a null name or map prints as "null".
        return name + ":" + rulers + "\r\n";  
    }  
  
}
