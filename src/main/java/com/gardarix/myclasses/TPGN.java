/*
 * Base for PGN payload types that supply defaults and convert to and from raw bytes.
 */
package com.gardarix.myclasses;

public abstract class TPGN
{
    protected int dataSize;
    
    public abstract void setDefault();
    
    public abstract byte[] getPGNDataBytes();
    
    public abstract boolean setPGNDataBytes(byte[] pgnData);
}
