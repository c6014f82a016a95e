/*
 * Validates reply frames from the device before their service bytes are trusted. Each frame starts
 * with 0x80, 0xF1 and the destination, then a 16-bit length in bytes 3 (low) and 4 (high). Service
 * bytes begin at byte 5, and a CRC-16 over all preceding bytes, stored low byte first, ends the
 * frame. Each verifier checks header, length and CRC in that order, then compares the service
 * bytes that mark a positive or negative reply.
 */
package com.gardarix.bluetooth;

import com.gardarix.Common;
import com.gardarix.data.MyConst.ResponseCode;

import java.util.Arrays;

public class VerifyDataManager {

    /**
     * Returns the code of the first check that fails; the 12-byte minimum comes before the fixed
     * indices are read.
     */
    public static byte verifyReadWritePGN(byte destination, byte[] dataBytes, boolean isWrite) {
        if (dataBytes.length < 12) return ResponseCode.RESP_SHORT;
        else if (!verifyHeader(destination, dataBytes)) return ResponseCode.RESP_HEADER;
        else if (!verifyDataLength(dataBytes)) return ResponseCode.RESP_LENGHT;
        else if (!verifyReceivedCRC(dataBytes)) return ResponseCode.RESP_CRC;
        // 0x7F;0x3B- ReadSetting/Write response negative
        // 0x7F;0x21- ReadWritePGN negative response
        else {
            // Write replies are positive as 0x7B 0xFA and negative as 0x7F 0x3B; read replies are
            // 0x61 0xFA or 0x7F 0x21; any other pair means a wrong identifier.
            if (isWrite) return ((dataBytes[5] == 0x7F && dataBytes[6] == 0x3B)) ? ResponseCode.RESP_NEGATIVE :
                    ((dataBytes[5] == 0x7B && dataBytes[6] == (byte) 0xFA)) ? ResponseCode.RESP_OK : ResponseCode.RESP_IDENTIFIER;
            else return ((dataBytes[5] == 0x7F && (dataBytes[6] == 0x21))) ? ResponseCode.RESP_NEGATIVE :
                    ((dataBytes[5] == 0x61 && dataBytes[6] == (byte) 0xFA)) ? ResponseCode.RESP_OK : ResponseCode.RESP_IDENTIFIER;
        }
    }

    /**
     * Access is granted only when 0x67 is followed by the access mode that was requested.
     */
    public static boolean verifySecurityAccessResponse(byte destination, byte[] dataBytes, byte accessMode) {
        if (!verifyHeader(destination, dataBytes)) return false;
        else if (!verifyDataLength(dataBytes)) return false;
        else if (!verifyReceivedCRC(dataBytes)) return false;
        else
            return ((dataBytes[5] == (byte) 0x67 && dataBytes[6] == accessMode));
    }

    public static boolean verifyTesterPresent(byte destination, byte[] dataBytes) {
        // A tester-present reply is exactly 8 bytes: a 5-byte header, service byte 0x7E and 2 CRC
        // bytes, so the length field must be 1.
        if (dataBytes.length != 8) return false;
        else if (dataBytes[0] != (byte) 0x80 || dataBytes[1] != (byte) 0xF1 || dataBytes[2] != destination)
            return false;
        else if (!verifyDataLength(dataBytes)) return false;
        else if (!verifyReceivedCRC(dataBytes)) return false;
        else return ((dataBytes[5] == 0x7E));
    }

    public static boolean verifyStopCommunication(byte destination, byte[] dataBytes) {
        if (!verifyHeader(destination, dataBytes)) return false;
        else if (!verifyDataLength(dataBytes)) return false;
        else if (!verifyReceivedCRC(dataBytes)) return false;
        else
            return ((dataBytes[5] == (byte) 0xC2));
    }

    public static boolean verifyStartCommunication(byte destination, byte[] dataBytes) {
        if (!verifyHeader(destination, dataBytes)) return false;
        else if (!verifyDataLength(dataBytes)) return false;
        else if (!verifyReceivedCRC(dataBytes)) return false;
        else
            return ((dataBytes[5] == (byte) 0xC1 && dataBytes[6] == (byte) 0xEA && dataBytes[7] == (byte) 0x8F));
    }

    public static boolean verifyHeader(byte destination, byte[] dataBytes) {
        return (dataBytes[0] == (byte) 0x80 && dataBytes[1] == (byte) 0xF1 && dataBytes[2] == destination);
    }

    private static boolean verifyDataLength(byte[] dataBytes) {
        // The length counts bytes from index 5 up to the CRC; for example, byte 3 = 0x05 and byte
        // 4 = 0x00 require a 12-byte frame (5 header + 5 + 2 CRC).
        int length = ((short) dataBytes[4] << 8) | dataBytes[3] & 0xff;
        return dataBytes.length == length + 7;
    }

    private static boolean verifyReceivedCRC(byte[] dataBytes) {
        // The received CRC has its low byte at length-2 and its high byte last; it is compared
        // with a CRC-16 seeded with 0xFFFF over everything before it.
        short Crc1 = (short) ((short) dataBytes[dataBytes.length - 1] << 8 | (short) (dataBytes[dataBytes.length - 2]) & 0xff);
        short Crc2 = Common.Crc16(Arrays.copyOfRange(dataBytes, 0, (dataBytes.length - 2)), (short) 0xFFFF);
        return (Crc1 == Crc2);
    }

    public static byte verifyFWUpdate(byte destination, byte[] dataBytes, byte updateMode) {
        // Returns 1 for an accepted update in the requested mode, -1 for the negative reply 0x7F
        // 0x36, and 0 for a malformed frame or any other reply.
        if (dataBytes.length < 7 || !verifyHeader(destination, dataBytes) || !verifyDataLength(dataBytes) || !verifyReceivedCRC(dataBytes)) return 0;
        else if (dataBytes[5] == 0x76 && (dataBytes[6] == updateMode))
            return 1;
        else if (dataBytes[5] == 0x7F && dataBytes[6] == 0x36)
            return -1;
        else return 0;
    }
}
