/*
 * Contract for an object that can be reset, released and asked for one value.
 */
package com.wellevel.mxp.module.comm.socket;

public interface Session
{
    public void reset();
    public Object getValue();
    public void release();
}
