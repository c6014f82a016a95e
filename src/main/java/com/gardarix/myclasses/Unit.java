/*
 * Holds the state of one connected unit and lets it pass between Android components as a
 * Parcelable. The setter for the address also sets isDiff and isMarine, using helpers in Common
 * that read the address and the serial taken from it. The parcel constructor reads fields in the
 * same order and with the same widths that writeToParcel writes them.
 */
package com.gardarix.myclasses;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardarix.Common;
import com.gardarix.data.MyConst;

public class Unit implements Parcelable {
    public int line = 255;
    public int fwID = 64511;

    /**
     * Starts as MyConst.Const.ADDRESS_DEFAULT; use setAddress rather than the field, so the
     * derived flags stay in step.
     */
    private String address = MyConst.Const.ADDRESS_DEFAULT;
    private boolean isOnline;
    public boolean isDiff;
    public boolean isMarine;
    public byte accessLevel = (byte) 255;

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel source_parcel) {
            Unit unit = new Unit(source_parcel);
            return unit;
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    public Unit() {

    }

    /**
     * Reads line, fwID, address, online flag, accessLevel, isDiff and isMarine, the order
     * writeToParcel uses.
     */
    private Unit(Parcel source_parcel) {
        line = source_parcel.readInt();
        fwID = source_parcel.readInt();
        address = source_parcel.readString();
        isOnline = source_parcel.readInt() > 0;
        accessLevel = source_parcel.readByte();
        isDiff = source_parcel.readInt() > 0;
        isMarine = source_parcel.readInt() > 0;
    }

    /**
     * isDiff and isMarine come from the address, so they are only correct after this call.
     */
    public void setAddress(String address) {
        this.address = address;

        isDiff = Common.isDifferential(address);
        isMarine = Common.isMarine(Common.getSerialFromMAC(address));
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public String getAddress() {
        return address;
    }

    public String getSerial() {
        return Common.getSerialFromMAC(address);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(line);
        dest.writeInt(fwID);
        dest.writeString(address);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeByte(accessLevel);
        dest.writeInt(isDiff ? 1 : 0);
        dest.writeInt(isMarine ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
