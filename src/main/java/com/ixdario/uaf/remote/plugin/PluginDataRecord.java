/*
 * Holds one row of plugin data for storage: the aaid, auth type and operation type, plus up to
 * five encoded data strings in fixed slots. Slots are filled by index and counted by how many are
 * non-null.
 */
package com.ixdario.uaf.remote.plugin;

public class PluginDataRecord {

    private String aaid;

    private int operType;

    private String authType;

    /**
     * Slots start null, and a null slot counts as empty in getDataCount.
     */
    private String data0 = null;

    private String data1 = null;

    private String data2 = null;

    private String data3 = null;

    private String data4 = null;

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setData0(String data0) {
        this.data0 = data0;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }

    /**
     * Maps index 0 to 4 onto the matching slot. Any other index, including a negative one, is
     * ignored without error.
     */
    public void setData(int index, String data) {
        if (index == 0) {
            setData0(data);
        } else if (index == 1) {
            setData1(data);
        } else if (index == 2) {
            setData2(data);
        } else if (index == 3) {
            setData3(data);
        } else if (index == 4) {
            setData4(data);
        }
    }

    /**
     * Counts filled slots rather than the highest index used, so setting slots 0 and 3 gives 2.
     * Setting a slot back to null lowers the count.
     */
    public int getDataCount() {
        int count = 0;
        if (data0 != null) {
            count++;
        }
        if (data1 != null) {
            count++;
        }
        if (data2 != null) {
            count++;
        }
        if (data3 != null) {
            count++;
        }
        if (data4 != null) {
            count++;
        }
        return count;
    }

    public String getAaid() {
        return aaid;
    }

    public String getData0() {
        return data0;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public String getData3() {
        return data3;
    }

    public String getData4() {
        return data4;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }
}
