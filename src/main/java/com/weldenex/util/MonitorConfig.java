/*
 * Builds a fresh HashMap of monitor items on each call, keyed by the string ids "1" through "13".
 * Each MonitorItem pairs a display name with its own map of MonitorItemRuler entries keyed "1"
 * upward. Each entry holds three strings: a label, a comparison marker such as ">=" or "<", and a
 * unit text. Nothing is cached, so each caller gets its own mutable copy.
 */
package com.weldenex.util;

import com.weldenex.model.MonitorItem;
import com.weldenex.model.MonitorItemRuler;

import java.util.HashMap;
import java.util.Map;

public class MonitorConfig {

    public static final Map<String,MonitorItem> getMonitorItems(){
        Map<String,MonitorItem> map=new HashMap<>();
        Map<String,MonitorItemRuler> ruler1=new HashMap<String,MonitorItemRuler>();
        // In every rule, position two holds the comparison text and position three the unit text,
        // following the pattern here: temperature, ">=", "℃".
        ruler1.put("1",new MonitorItemRuler("温度",">=","℃"));
        ruler1.put("2",new MonitorItemRuler("使用率",">=","%"));
        map.put("1",new MonitorItem("CPU",ruler1));

        Map<String,MonitorItemRuler> ruler2=new HashMap<String,MonitorItemRuler>();
        ruler2.put("1",new MonitorItemRuler("转速","<","rpm"));
        // Item ids are assigned out of sequence; "3" is added here before "4" and "2" further
        // down.
        map.put("3",new MonitorItem("CPU风扇",ruler2));

        Map<String,MonitorItemRuler> ruler3=new HashMap<String,MonitorItemRuler>();
        ruler3.put("1",new MonitorItemRuler("温度",">=","℃"));
        ruler3.put("2",new MonitorItemRuler("剩余空间","<","GB"));
        ruler3.put("3",new MonitorItemRuler("分区压力",">=","%"));
        map.put("4",new MonitorItem("硬盘",ruler3));

        Map<String,MonitorItemRuler> ruler4=new HashMap<String,MonitorItemRuler>();
        ruler4.put("1",new MonitorItemRuler("剩余内存","<","MB"));
        // The third argument is the text 上次记录值 (last recorded value) rather than a measurement
        // unit. The same text appears in item "12".
        ruler4.put("2",new MonitorItemRuler("内存总量","<","上次记录值"));
        map.put("5",new MonitorItem("物理内存",ruler4));

        Map<String,MonitorItemRuler> ruler5=new HashMap<String,MonitorItemRuler>();
        ruler5.put("1",new MonitorItemRuler("温度",">=","℃"));
        map.put("6",new MonitorItem("主板",ruler5));

        Map<String,MonitorItemRuler> ruler6=new HashMap<String,MonitorItemRuler>();
        ruler6.put("1",new MonitorItemRuler("电压","<","伏"));
        map.put("7",new MonitorItem("USB供电",ruler6));

        Map<String,MonitorItemRuler> ruler7=new HashMap<String,MonitorItemRuler>();
        ruler7.put("1",new MonitorItemRuler("电压","<","伏"));
        map.put("8",new MonitorItem("BIOS电池",ruler7));

        Map<String,MonitorItemRuler> ruler8=new HashMap<String,MonitorItemRuler>();
        ruler8.put("1",new MonitorItemRuler("温度",">=","℃"));
        ruler8.put("2",new MonitorItemRuler("使用率",">=","%"));
        // Id "2" is inserted after "8". A HashMap keeps no insertion order, so items are found by
        // id, and iteration order is unspecified.
        map.put("2",new MonitorItem("GPU(显卡)",ruler8));

        Map<String,MonitorItemRuler> ruler9=new HashMap<String,MonitorItemRuler>();
        ruler9.put("1",new MonitorItemRuler("本机网关",">=","ms"));
        ruler9.put("2",new MonitorItemRuler("主副互PING",">=","ms"));
        ruler9.put("3",new MonitorItemRuler("指定IP/域名",">=","ms"));
        ruler9.put("4",new MonitorItemRuler("本机DNS",">=","ms"));
        // Items "9" and "10" share the same four rule labels under the same rule ids, differing
        // only in unit ("ms" against "%").
        map.put("9",new MonitorItem("PING延时检测",ruler9));

        Map<String,MonitorItemRuler> ruler10=new HashMap<String,MonitorItemRuler>();
        ruler10.put("1",new MonitorItemRuler("本机网关",">=","%"));
        ruler10.put("2",new MonitorItemRuler("主副互PING",">=","%"));
        ruler10.put("3",new MonitorItemRuler("指定IP/域名",">=","%"));
        ruler10.put("4",new MonitorItemRuler("本机DNS",">=","%"));
        map.put("10",new MonitorItem("PING丢包率",ruler10));

        Map<String,MonitorItemRuler> ruler11=new HashMap<String,MonitorItemRuler>();
        // Here the comparison slot holds 官方指定 and the unit slot holds "-" instead of a symbol and
        // a unit. Item "13" uses the same form.
        ruler11.put("1",new MonitorItemRuler("进程异常","官方指定","-"));
        map.put("11",new MonitorItem("进程监控",ruler11));

        Map<String,MonitorItemRuler> ruler12=new HashMap<String,MonitorItemRuler>();
        ruler12.put("1",new MonitorItemRuler("网卡降速","<","上次记录值"));
        map.put("12",new MonitorItem("网卡降速",ruler12));

        Map<String,MonitorItemRuler> ruler13=new HashMap<String,MonitorItemRuler>();
        ruler13.put("1",new MonitorItemRuler("日志监控","官方指定","-"));
        map.put("13",new MonitorItem("重点日志监控",ruler13));



        return map;
    }
}
