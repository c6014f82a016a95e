/*
 * Keeps a device profile as a map from PGN numbers to raw payload bytes, and lets it pass between
 * Android components as a Parcelable. After construction with a folder path, init loads the
 * profile file for the unit's serial, or falls back to the defaults built by setDefaultValues. The
 * S6 path instead empties the map with initS6 and fills placeholder keys through addS6PGNList.
 * updatePGNData changes existing entries, raises isChanged and tells the listener. saveToFile and
 * loadFromFile exchange only the three PGNs in pgnProfileList with a text file of escaped byte
 * strings, and both clear isChanged.
 */
package com.gardarix.myclasses;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.ArraySet;

import com.gardarix.Common;
import com.gardarix.data.DB_S6.PGN;
import com.gardarix.data.MyType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Profile implements Parcelable
{
    /**
     * Results of loadFromFile: 0 when the file parsed; -1 when the header is wrong or a line
     * cannot be cut or parsed as a number; -2 for any other exception during loading.
     */
    public final static byte PROF_LOAD_SUCCESS = 0;
    public final static byte PROF_LOAD_INCORRECT = -1;
    public final static byte PROF_LOAD_FAILED = -2;
    
    // events config, sum config, flow diff operation mode
    private final static short[] pgnProfileList = {PGN.PGN_EVENTS_CONFIG, PGN.PGN_SUM_CONFIG, PGN.PGN_FLOW_DIFF_OPERATION_MODE};
    /**
     * The first line of a profile file must equal this text exactly, or loadFromFile returns
     * PROF_LOAD_INCORRECT.
     */
    private final static String SECTION_NAME = "[General]";
    /**
     * Each data line starts with this prefix, followed by exactly five decimal digits of the PGN.
     */
    private final static String VAR_PREFIX = "PGN_";
    
    public static final Creator<Profile> CREATOR = new Creator<Profile>()
    {
        @Override
        public Profile createFromParcel(Parcel source_parcel)
        {
            return new Profile(source_parcel);
        }
    
        @Override
        public Profile[] newArray(int size)
        {
            return new Profile[size];
        }
    };
    
    /**
     * Volatile, so a listener set on one thread is seen by the thread that later calls
     * onProfileChanged.
     */
    private volatile ChangeProfileListener mListener;
    
    private final String PROFILE_FILE_PATH;
    /**
     * Keyed by PGN number; S6 entries hold Common.emptyData as their value.
     */
    private final ArrayMap<Short,byte[]> profileMap;
    
    private boolean isChanged = false;
    /**
     * Set true by the path constructor and cleared only when init loads a file; reset leaves it
     * unchanged.
     */
    private boolean isDefaultProfile;
    
    /**
     * Starts with an empty map, so getPGNData returns null until init, reset or setPGNData fills
     * it.
     */
    public Profile(String pathToProfileFiles)
    {
        profileMap = new ArrayMap<>(0);
        PROFILE_FILE_PATH = pathToProfileFiles;
        isDefaultProfile = true;
    }
    
    /**
     * Reads the path, the change flag, the entry count, then each entry as key, length and bytes,
     * and finally the default flag.
     */
    public Profile(Parcel source_parcel)
    {
        PROFILE_FILE_PATH = source_parcel.readString();
        isChanged = source_parcel.readInt() != 0;
        
        int sz = source_parcel.readInt();
        profileMap = new ArrayMap<>(0);
        for (int i = 0; i < sz; i++)
        {
            short key = (short) source_parcel.readInt();
            int data_len = source_parcel.readInt();
            // Sized from the length read just before, so readByteArray fills it with exactly that
            // entry's bytes.
            byte[] data = new byte[data_len];
            source_parcel.readByteArray(data);
            profileMap.put(key, data);
        }
        
        isDefaultProfile = source_parcel.readInt() != 0;
    }
    
    public void setChanged(boolean enable)
    {
        isChanged = enable;
    }
    
    public boolean isChanged()
    {
        return isChanged;
    }
    
    /**
     * Loads "DFM_S7_<serial>.prf7" from the profile folder if it exists and reads well, otherwise
     * falls back to defaults. listFiles() returns null when the folder cannot be listed.
     */
    public void init(String strAddress)
    {
        String serialStr = Common.getSerialFromMAC(strAddress);
        File[] listFiles = new File(PROFILE_FILE_PATH).listFiles();
        if (listFiles != null)
        {
            for (File file : listFiles)
            {
                String fileName = file.getName();
                // The first matching name that loads with PROF_LOAD_SUCCESS ends the search; a
                // matching file that fails to load leads to defaults below.
                if (fileName.equals(FileHandler.FILE_PREFIX + serialStr + ".prf7")
                        && loadFromFile(PROFILE_FILE_PATH + "/" + fileName) == PROF_LOAD_SUCCESS)
                {
                    isDefaultProfile = false;
                    return;
                }
            }
        }
        
        // Reached when the folder can't be listed, no file matches, or the matching file failed to
        // load.
        reset();
    }
    
    /**
     * Empties the map without installing defaults, leaving the keys to addS6PGNList; the listener
     * is not told.
     */
    public void initS6()
    {
        profileMap.clear();
        isChanged = false;
    }
    
    /**
     * Removes every key, S6 placeholders included, before installing defaults; unlike setDefault,
     * it does not notify the listener.
     */
    public void reset()
    {
        profileMap.clear();
    
        setDefaultValues();
        
        isChanged = false;
    }
    
    /**
     * Overwrites only the three profile PGNs and leaves other keys in place, which lets
     * loadFromFile keep S6 entries while restoring defaults.
     */
    private void setDefaultValues()
    {
        MyType.TPGN_EVENTS_CONFIG eConf = new MyType.TPGN_EVENTS_CONFIG();
        eConf.setDefault();
        profileMap.put(PGN.PGN_EVENTS_CONFIG, eConf.getPGNDataBytes());
        
        MyType.TPGN_FLOW_DIFF_OPERATION_MODE flowConf = new MyType.TPGN_FLOW_DIFF_OPERATION_MODE();
        flowConf.setDefault();
        profileMap.put(PGN.PGN_FLOW_DIFF_OPERATION_MODE, flowConf.getPGNDataBytes());
        
        MyType.TPGN_SUM_CONFIG sumConf = new MyType.TPGN_SUM_CONFIG();
        sumConf.setDefault();
        profileMap.put(PGN.PGN_SUM_CONFIG, sumConf.getPGNDataBytes());
    }
    
    /**
     * Same as reset, but also notifies the listener with false.
     */
    public void setDefault()
    {
        reset();
        
        if (mListener != null) mListener.onProfileChanged(false);
    }
    
    /**
     * Returns null for a PGN not in the map; otherwise returns the stored array itself, so
     * changing it changes the profile.
     */
    public byte[] getPGNData(short pgn)
    {
        return profileMap.get(pgn);
    }
    
    /**
     * Stores unconditionally, adding the key if it is new, without touching isChanged or the
     * listener.
     */
    public void setPGNData(short pgn, byte[] data)
    {
        putData(pgn, data);
    }
    
    /**
     * Only PGNs already in the map are updated; others are ignored. Arrays.equals compares
     * contents, so identical bytes cause no notification. The listener hears every real change;
     * isChanged is raised only when isSettingChanged is true.
     */
    public void updatePGNData(short pgn, byte[] data, boolean isSettingChanged)
    {
        if (profileMap.get(pgn) != null)
            if (!Arrays.equals(profileMap.get(pgn), data))
            {
                putData(pgn, data);
                
                if (isSettingChanged) isChanged = true;
                
                if (mListener != null) mListener.onProfileChanged(isSettingChanged);
            }
    }
    
    private void putData(short pgn, byte[] data)
    {
        profileMap.put(pgn, data);
    }
    
    public void addS6PGNList(ArrayList<Short> pgnList)
    {
        for (short pgn : pgnList)
        {
            profileMap.put(pgn, Common.emptyData);
            // PGN_TT_S7 always brings PGN_TT along with it.
            if (pgn == PGN.PGN_TT_S7) profileMap.put(PGN.PGN_TT, Common.emptyData);
        }
    }
    
    public Set<Short> getS6PGNList()
    {
        // A copy of the keys, so PGN_TT stays in profileMap for the data that PGN_TT_S7 brings.
        Set<Short> pgnList = new ArraySet<>(profileMap.keySet());
        pgnList.remove(PGN.PGN_TT);
        
        return pgnList;
    }
    
    /**
     * Writes the header, then one line for each profile PGN with non-null data; S6 keys are never
     * written. Every line ends in "\n", which loadFromFile needs because it cuts lines at that
     * character.
     */
    public void saveToFile(String absPath)
    {
        File file = new File(absPath);
        
        FileHandler writer = new FileHandler();
        
        StringBuilder profileDataSb = new StringBuilder();
        profileDataSb.append(SECTION_NAME).append("\n");
    
        Short pgn;
        for (Iterator<Short> iPgn = profileMap.keySet().iterator(); iPgn.hasNext();)
        {
            pgn = (Short)iPgn.next();
            if (inPgnList(pgn))
            {
                byte[] data = profileMap.get(pgn);
                if (data != null)
                {
                    profileDataSb.append(getSavingProfileStringFromData(pgn, data));
                    profileDataSb.append("\n");
                }
            }
        }
        
        writer.writeStringToFile(file, profileDataSb.toString(), false);
    
        isChanged = false;
        if (mListener != null)
            mListener.onProfileChanged(false);
    }
    
    /**
     * Parses into a temporary map first, so an exception thrown while parsing leaves profileMap
     * untouched.
     */
    public byte loadFromFile(String absPath)
    {
        ArrayMap<Short,byte[]> fileMap = new ArrayMap<>(0);
        
        StringBuffer sb_init = new FileHandler().readAllFile(absPath);
        byte result = PROF_LOAD_FAILED;
        try
        {
            // With no newline, indexOf gives -1, and substring throws
            // StringIndexOutOfBoundsException, which becomes PROF_LOAD_INCORRECT.
            int line_separator = sb_init.indexOf("\n");
            if (sb_init.substring(0, line_separator).equals(SECTION_NAME))
            {
                sb_init.delete(0, line_separator + 1);
                
                String pgnValueStr;
                // Each pass consumes one line including its "\n"; a last line without one throws,
                // making the whole file PROF_LOAD_INCORRECT. Lines without the prefix are skipped.
                do
                {
                    line_separator = sb_init.indexOf("\n");
                    pgnValueStr = sb_init.substring(0, line_separator);
                    
                    sb_init.delete(0, line_separator + 1);
                        
                    if (pgnValueStr.startsWith(VAR_PREFIX))
                    {
                        // Five digits are parsed, then narrowed to short: "PGN_65280" gives 65280,
                        // which becomes -256, the same short that saveToFile wrote as pgn &
                        // 0xFFFF.
                        short pgn = (short) Integer.parseInt(pgnValueStr.substring(VAR_PREFIX.length(),
                                VAR_PREFIX.length() + 5));
                        // end is the line's length minus one, so the closing ")" is dropped and
                        // only the escaped bytes between the parentheses remain.
                        int start = pgnValueStr.indexOf("(") + 1;
                        int end = line_separator - 1;
                        String profileDataStr = pgnValueStr.substring(start, end);
                        byte[] profileDataBytes = getLoadingProfileDataFromString(profileDataStr);
                        
                        fileMap.put(pgn, profileDataBytes);
                    }
                } while (sb_init.length() > 0);
    
                // Keeps only PGNs listed in pgnProfileList; all others read from the file are
                // discarded.
                ArrayMap<Short,byte[]> loadingMap = new ArrayMap<>(0);
                Short pgn;
                for (Iterator<Short> iPgn = fileMap.keySet().iterator(); iPgn.hasNext();)
                {
                    pgn = (Short)iPgn.next();
                    if (inPgnList(pgn))
                        loadingMap.put(pgn, fileMap.get(pgn));
                }
    
                // If the file held no profile PGN, profileMap and isChanged stay as they were, yet
                // the result is still PROF_LOAD_SUCCESS.
                if (!loadingMap.isEmpty())
                {
                    // Defaults first, so a profile PGN missing from the file gets its default
                    // payload rather than an older value.
                    setDefaultValues();
        
                    for (Iterator<Short> iPgn = loadingMap.keySet().iterator(); iPgn.hasNext();)
                    {
                        pgn = (Short)iPgn.next();
            
                        putData(pgn, loadingMap.get(pgn));
                    }
        
                    isChanged = false;
                    if (mListener != null)
                        mListener.onProfileChanged(false);
                }
                
                result = PROF_LOAD_SUCCESS;
            } else
                result = PROF_LOAD_INCORRECT;
        } catch (StringIndexOutOfBoundsException | NumberFormatException exc)
        {
            result = PROF_LOAD_INCORRECT;
        } catch (Exception exc)
        {
            result = PROF_LOAD_FAILED;
        }
        
        return result;
    }
    
    public void setListener(ChangeProfileListener mListener)
    {
        this.mListener = mListener;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each entry is written as the key widened to int, the payload length, then the bytes.
        dest.writeString(PROFILE_FILE_PATH);
        dest.writeByte((byte)(isChanged ? 1 : 0));
        dest.writeInt(profileMap.size());
    
        Set<Map.Entry<Short,byte[]>> set = profileMap.entrySet();
        Iterator<Map.Entry<Short,byte[]>> i = set.iterator();
        Map.Entry<Short,byte[]> me;
        while (i.hasNext())
        {
            me = i.next();
            dest.writeInt(me.getKey());
            dest.writeInt(me.getValue().length);
            dest.writeByteArray(me.getValue());
        }
    
        dest.writeByte((byte)(isDefaultProfile ? 1 : 0));
    }
    
    private String getSavingProfileStringFromData(short pgn, byte[] data)
    {
        StringBuilder profileDataStr = new StringBuilder();
        StringBuilder lineStr = new StringBuilder(VAR_PREFIX).append(String.format(Locale.US, "%05d",
                pgn & 0xFFFF)).append("=");
        
        int prev_sym_as_int = -1;
        int cur_sym_as_int;
        for (int posChar = 0; posChar < data.length; posChar++)
        {
            byte cur_b = data[posChar];
            cur_sym_as_int = cur_b & 0xFF;
            if (cur_sym_as_int == 0)
                profileDataStr.append("\\0");
            else if (cur_sym_as_int >= 1 && cur_sym_as_int <= 6 || cur_sym_as_int == 14 || cur_sym_as_int == 15)
            {
                // Bytes 1–6, 14 and 15 take a single hex digit: 5 becomes "\x5".
                profileDataStr.append("\\x");
                profileDataStr.append(String.format("%01x", cur_b));
            } else if (cur_sym_as_int == 7)
                profileDataStr.append("\\a");
            else if (cur_sym_as_int == 8)
                profileDataStr.append("\\b");
            else if (cur_sym_as_int == 9)
                profileDataStr.append("\\t");
            else if (cur_sym_as_int == 10)
                profileDataStr.append("\\n");
            else if (cur_sym_as_int == 11)
                profileDataStr.append("\\v");
            else if (cur_sym_as_int == 12)
                profileDataStr.append("\\f");
            else if (cur_sym_as_int == 13)
                profileDataStr.append("\\r");
            else if (cur_sym_as_int == 34)
                profileDataStr.append("\\\"");
            else if (cur_sym_as_int == 92)
                profileDataStr.append("\\\\");
            else if ((cur_sym_as_int >= 48 && cur_sym_as_int <= 57) || (cur_sym_as_int >= 65 && cur_sym_as_int <= 70)
                    || (cur_sym_as_int >= 97 && cur_sym_as_int <= 102))
            {
                // DIGIT, OR/AND UPPER LETTER, OR/AND LOWER LETTER
                
                if ((prev_sym_as_int >= 7 && prev_sym_as_int <= 13) || (prev_sym_as_int >= 32 && prev_sym_as_int <= 47)
                        || (prev_sym_as_int >= 58 && prev_sym_as_int <= 64) || (prev_sym_as_int >= 71 &&
                        prev_sym_as_int <= 96) || (prev_sym_as_int >= 103 && prev_sym_as_int <= 127) )
                    profileDataStr.append((char) cur_b);
                else if (prev_sym_as_int == -1)
                    profileDataStr.append((char) cur_b);
                else
                {
                    // A hex-digit byte that follows a byte outside those ranges, such as one
                    // written as \x, is written as two hex digits. Otherwise the reader, which
                    // takes up to two hex digits after \x, would merge it into the escape. For
                    // example, bytes 5,'A' give "\x5\x41".
                    profileDataStr.append("\\x");
                    profileDataStr.append(String.format("%02x", cur_b));
                }
            } else if ((cur_sym_as_int >= 16 && cur_sym_as_int <= 31) || ((cur_sym_as_int >= 127 && cur_sym_as_int <= 255)))
            {
                // %x on a negative byte prints its unsigned value, so byte 200 becomes "\xc8".
                profileDataStr.append("\\x");
                profileDataStr.append(String.format("%02x", cur_b));
            } else
                profileDataStr.append((char)cur_b);
            
            // The previous byte decides whether the next hex-digit byte may be written literally.
            prev_sym_as_int = cur_sym_as_int;
        }
        
        lineStr.append("@ByteArray").append("(").append(profileDataStr).append(")");
        
        return lineStr.toString();
    }
    
    /**
     * Reverses getSavingProfileStringFromData. Plain characters become their low byte, and a
     * backslash consumes the following character as an escape.
     */
    private byte[] getLoadingProfileDataFromString(String data)
    {
        ArrayList<Byte> profileDataBytesTmp = new ArrayList<>(0);
        for (int pos = 0; pos < data.length(); pos++)
        {
            char curChr = data.charAt(pos);
            if (curChr == '\\')
            {
                // A character after a backslash that matches no case adds no byte.
                pos++;
                char curChrSpecial = data.charAt(pos);
                switch (curChrSpecial)
                {
                    case '\\':
                        profileDataBytesTmp.add((byte)'\\');
                        break;
                    case '0':
                        profileDataBytesTmp.add((byte)0);
                        break;
                    case 'a':
                        profileDataBytesTmp.add((byte)7);
                        break;
                    case 'b':
                        profileDataBytesTmp.add((byte)8);
                        break;
                    case 'n':
                        profileDataBytesTmp.add((byte)10);
                        break;
                    case 'r':
                        profileDataBytesTmp.add((byte)13);
                        break;
                    case 't':
                        profileDataBytesTmp.add((byte)9);
                        break;
                    case 'v':
                        profileDataBytesTmp.add((byte)11);
                        break;
                    case 'f':
                        profileDataBytesTmp.add((byte)12);
                        break;
                    case '"':
                        profileDataBytesTmp.add((byte)34);
                        break;
                    case 'x':
                        // one or two hex digits follow
                        try
                        {
                            // Looks at the character after the first hex digit; only lowercase hex
                            // counts, matching the lowercase output of the writer.
                            byte nextByte = (byte)data.charAt(pos + 2);
                            if ((nextByte >= (byte)'0' && nextByte <= (byte)'9') || ((nextByte >= (byte)'a' && nextByte
                                    <= (byte)'f')))
                            {
                                // Example: in "\x41", pos is on 'x', charAt(pos+2) is '1', so "41"
                                // is parsed and pos moves past both digits.
                                profileDataBytesTmp.add(Common.getByteFromString(data, pos + 1, pos + 3));
                                pos++;
                            } else
                                profileDataBytesTmp.add(Common.getByteFromString(data, pos + 1, pos + 2));
                            
                        } catch (IndexOutOfBoundsException iobExc)
                        {
                            // The string ended right after the first digit, so only that digit is
                            // parsed.
                            profileDataBytesTmp.add(Common.getByteFromString(data, pos + 1, pos + 2));
                        }
                        // Skips the first hex digit; the loop's own increment then moves past it.
                        pos++;
                        break;
                }
            } else
                profileDataBytesTmp.add((byte)curChr);
        }
        
        return Common.bytesToArray(profileDataBytesTmp);
    }
    
    public boolean isDefaultProfile()
    {
        return isDefaultProfile;
    }
    
    /**
     * Linear search over the three PGNs that profile files store.
     */
    private boolean inPgnList(short pgn)
    {
        for (short cur_pgn : pgnProfileList)
            if (pgn == cur_pgn)
                return true;
    
        return false;
    }
    
    public interface ChangeProfileListener
    {
        void onProfileChanged(boolean isParamsChanged);
    }
}
