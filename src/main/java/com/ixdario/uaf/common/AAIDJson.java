/*
 * Plain bean that carries one raw, untyped List through a getter and setter.
 */
package com.ixdario.uaf.common;

import java.util.List;

public class AAIDJson {
    private List aaid;

    public List getAaid() {
        return aaid;
    }

    public void setAaid(List aaid) {
        this.aaid = aaid;
    }
}
