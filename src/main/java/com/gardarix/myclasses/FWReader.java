/*
 * Decrypts a firmware update file block by block with AES and checks its header against the
 * expected manufacturer, unit type, file size and compatibility id. It then flattens the selected
 * partitions into one byte array of sections. decrypt fills decBuffer and calls startReading,
 * which parses the header through openFWData and builds the partition table. startReading then
 * calls readFullSectionsPart, and through it readSectionFromPart, for each partition that is
 * loaded by default and allowed at the connection's access level. Failures do not escape decrypt:
 * they leave an empty result and a code in errorCode, so getErrorCode should be read after each
 * decrypt call.
 */
package com.gardarix.myclasses;

import com.gardarix.Common;
import com.gardarix.data.MyConst.errCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class FWReader {

	private final static String sNAME_MANUFACTURER = "TECHNOTON";
	private final static String sNAME_UNIT = "DFMS7";


	private final static byte unitKey [] = new byte[] { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private final int FLAG_NOTHING = 0x00;
	private final int FLAG_NEED_PASSWORD = 0x01;


	private final short PAGE_SIZE = 256;
	/**
	 * 20 name + 1 version + 1 flags + 6 password + 16 unit number + 32 comment + 12 date + 1
	 * partition count + 4 size, the same order THeader.copyData reads.
	 */
	private final short HEADER_SIZE = PAGE_SIZE / 4 + 29; // 93
	/**
	 * 4 + 4 + 1 + 1 + 1 + 20 + 20 + 4 bytes, in the order TPartition.copyData reads them.
	 */
	private final short PARTITION_SIZE = PAGE_SIZE / 8 + 23; // 55
	/**
	 * A 4-byte address, a 2-byte size, a memory type byte and a section number byte, followed by
	 * one 256-byte page.
	 */
	private final short SECTION_SIZE = PAGE_SIZE + 8; // 264


	private byte[] decBuffer; // decrypted data

	/**
	 * Filled by startReading before any section is read, because readFullSectionsPart sums the
	 * sizes of earlier entries to find a partition's offset.
	 */
	private TPartition [] parts = null;
	private final THeader header = new THeader();
	/**
	 * Outcome of the last decrypt; startReading overwrites it with openFWData's result, so a valid
	 * file clears an earlier error.
	 */
	private short errorCode = 0;

	private short connectLevelAccess;
	private int fwCompatibilityId;





	/**
	 * connectLevelAccess filters partitions, and fwCompatibilityId must equal the header version
	 * unless it is 64511. The result stays empty whenever errorCode ends up set.
	 */
	public byte[] decrypt(short connectLevelAccess, String fileAdr, int fwCompatibilityId) {

		this.connectLevelAccess = connectLevelAccess;

		// returned data
		byte[] outdata = Common.emptyData;

		this.fwCompatibilityId = fwCompatibilityId;

		// load data from file
		try {
			// crypto key
			AES crypt = new AES(unitKey);
			// file data
			File file = new File(fileAdr);
			// File.length() is 0 for a missing file, so that case takes the too-small branch and
			// reports a format error rather than an open error.
			int fileLength = (int) file.length();

			// too small file
			if (fileLength < HEADER_SIZE) {
				errorCode = errCodes.ERR_FW_FILE_FORMAT; // incompatible file

				// no errors
			} else {
				byte[] data;
				data = new byte[fileLength];
				decBuffer = new byte[fileLength];

				try (FileInputStream is = new FileInputStream(file)) {
					is.read(data);
				}

				// decrypt block at block_size step
				for (int i = 0; i < fileLength; i += crypt.block_size) {
					byte[] src = Arrays.copyOfRange(data, i, i+ crypt.block_size);
					System.arraycopy(crypt.decrypt(src),0,decBuffer,i, crypt.block_size);
				}

				// out data is normalized buffer
				outdata = Common.bytesToArray(startReading());
			}

		} catch (IOException | NullPointerException ex) {
			errorCode = errCodes.ERR_OPEN_FW_FILE; // invalid file path
		}catch (Exception ex) {
			errorCode = errCodes.ERR_FW_FILE_FORMAT; // incompatible file
		}
		return outdata;
	}






	/**
	 * The header must pass openFWData before anything else is read. The partition table is read
	 * first, then sections from each selected partition are appended in table order.
	 */
	private ArrayList<Byte> startReading() {
		ArrayList<Byte> outdata = new ArrayList<Byte>(0);

		// test for update fw compatibility
		errorCode = openFWData();
		if(errorCode != errCodes.ERR_NO_ERROR) return outdata;

		// parse decrypted data into partitions array
		parts = new TPartition[header.numberOfPartions];

		for(int i =0; i<header.numberOfPartions; i++ ){
			parts[i] = new TPartition();
			parts[i].copyData(Arrays.copyOfRange(decBuffer, HEADER_SIZE + i*PARTITION_SIZE, HEADER_SIZE + (i+1)* PARTITION_SIZE));
		}

		for(int i =0; i<header.numberOfPartions; i++){
			// Example: with connectLevelAccess 1, a partition whose levelAccess is 2 is included,
			// and with connectLevelAccess 3 it is dropped.
			if((parts[i].defaultLoading == 0x01) && (parts[i].levelAccess >= connectLevelAccess)){ //discard partition if partition unavailable
				// read full sections from partition into output
				outdata.addAll(readFullSectionsPart(parts[i], i));
			}
		}

		// Reached when the header is valid but no partition was selected, or the selected ones
		// held no complete 264-byte section.
		if( (outdata.size() == 0) && errorCode == errCodes.ERR_NO_ERROR ){
			errorCode = errCodes.ERR_FW_NOTHING_UPGRADE; // empty file
		}

		return outdata;
	}


	/**
	 * Example: a header size of 1000 accepts a buffer of 1000 or 1008 (1000/16 = 62, 63*16 =
	 * 1008); a header size of 1008 accepts only 1008.
	 */
	private boolean checkFileSize( int fileSize, int buffSize){
		// match file sizes
		return fileSize == buffSize ||
				// fileSize not multiple of 16 and buffSize is fileSize rounded up to a multiple of 16
				(fileSize%16 != 0 && (fileSize/16+1)*16 == buffSize);
	}



	private short openFWData() {
		int res = 0;

		header.copyData(Arrays.copyOfRange(decBuffer, 0, HEADER_SIZE));

		// file header contain
		String decName = new String(header.name, StandardCharsets.UTF_8);
		// The manufacturer is the text before the first space in the 20-byte name.
		String sNameManufacturer = decName.substring(0, decName.indexOf(" "));

		if(!sNAME_MANUFACTURER.equals(sNameManufacturer) || !checkFileSize(header.size,decBuffer.length)){
			res = errCodes.ERR_FW_FILE_FORMAT; // incompatible file

		}else{
			// The unit name is the sNAME_UNIT.length() characters right after the first space; any
			// text after them is ignored.
			String sNameUnit = decName.substring(decName.indexOf(" ")+1, decName.indexOf(" ")+sNAME_UNIT.length()+1);

			if(!sNAME_UNIT.equals(sNameUnit)){
				res = errCodes.ERR_FW_DIFFERENCE_UNIT_TYPE; // incompatible unit

			} else if (fwCompatibilityId != 64511 && fwCompatibilityId != header.version ){ // 64511 - any unit
				res = errCodes.ERR_FW_NOT_SUITABLE_VERSION; // incompatible firmware version
			}
		}

		return (short)res;
	}









	/**
	 * Sections start after the header and the whole partition table, plus the summed sizes of the
	 * earlier partitions. Example: with two partitions and a first size of 528, the second starts
	 * at 93 + 2*55 + 528 = 731. The section count uses integer division, so a size of 600 yields 2
	 * sections and the trailing 72 bytes are skipped.
	 */
	private ArrayList<Byte> readFullSectionsPart(TPartition partition, int partIdx){

		ArrayList<Byte> outdata = new ArrayList<Byte>(0);

		int partitionOffset = 0;
		for(int i=0; i<partIdx; i++){
			partitionOffset += parts[i].size;
		}

		int sectionNumber = partition.size / SECTION_SIZE; // number of sections

		for(int i=0; i<sectionNumber; i++){
			int startIdx = HEADER_SIZE + header.numberOfPartions * PARTITION_SIZE + partitionOffset + i * SECTION_SIZE;
			outdata.addAll(readSectionFromPart((startIdx)));
		}
		return outdata;
	}




	/**
	 * Each section produces 263 output bytes: memory type, 4-byte address, 2-byte size, then the
	 * 256-byte page; the section number is not emitted. If the AES setup or a block throws, the
	 * section contributes nothing.
	 */
	private ArrayList<Byte> readSectionFromPart( int startIdx){
		ArrayList<Byte> outdat = new ArrayList<Byte>(0);
		TSection section = new TSection();
		section.copyData(Arrays.copyOfRange(decBuffer,startIdx, startIdx + SECTION_SIZE));

		byte [] src_block =  new byte[16];

		AES crypt;
		try {
			crypt = new AES(unitKey);

			// i runs 0, 16, … 240, giving 16 blocks that cover all 256 page bytes. Each block goes
			// through AES.encrypt and is written back in place.
			for(int i=0; i<241; i+=0x10){
				for(int j=0; j<0x10; j++){
					src_block[j] = section.buff[i + j];
				}

				byte[] decBlock = crypt.encrypt(src_block);

				for(int j=0; j<0x10; j++){
					section.buff[i + j] = decBlock[j];
				}
			}

			outdat.add(section.typeMemory);
			outdat.addAll(Common.toBytesList(section.addr, 4));
			outdat.addAll(Common.toBytesList(section.sectionSize, 2));
			outdat.addAll(Common.bytesAsList(section.buff));

		} catch (Exception ignored) {
			Common.delay(1);
		}

		return outdat;
	}






	/**
	 * One 264-byte section record as laid out at its computed offset in decBuffer.
	 */
	private class TSection
	{
		private int addr;			// address (4 byte)
		private int sectionSize;	// section size (2 byte)
		private byte typeMemory;  	// memory type
		private byte numberSection;
		private byte [] buff; //  section data - 256 bytes

		TSection(){
			buff = new byte[256];
		}

		private void copyData(byte data[]){
			int index = 0;
			addr        = (int)Common.fromByteArray(data, index, index += 4);
			// The value passes through a short cast, so sizes above 32767 become negative ints.
			sectionSize = (short)Common.fromByteArray(data, index, index += 2);
			typeMemory  = data[index++];
			numberSection = data[index++];
			buff = Arrays.copyOfRange(data,index,index+256);
		}

	}


	/**
	 * One 55-byte partition table entry; size gives the partition's byte length in the data area
	 * that follows the table.
	 */
	private static class TPartition{

		private byte[] nameSection;   // Section name (20 bytes)
		private byte[] comment;      // comment text (20 bytes)
		private int addrHex;					// address in the hex file (4 byte)
		private int addrMemory;			// address in memory (4 byte)
		private byte memoryType;				// type of memory
		private byte defaultLoading;		// 01 - loaded by default
		private byte levelAccess;        // level access
		private int size;  					// size of partition (4 byte)


		TPartition(){
			nameSection = new byte[20];
			comment = new byte[20];
		}

		private void copyData(byte[] data){
			int index = 0;
			addrHex =  (int)Common.fromByteArray(data, index, index= index +4);
			addrMemory = (int)Common.fromByteArray(data, index, index= index +4);
			memoryType = data[index++];
			defaultLoading = data[index++];
			levelAccess = data[index++];
			nameSection = Arrays.copyOfRange(data, index, index= index +20);
			comment =  Arrays.copyOfRange(data, index, index= index +20);
			size = (int)Common.fromByteArray(data, index, index= index +4);
		}
	}


	/**
	 * The 93-byte file header at offset 0 of the decrypted buffer.
	 */
	private static class THeader{
		private byte[] name;        // manufacturer and unit name (20 bytes)
		private byte[] password;     // ASCII-symbols (6 bytes)
		private byte version;     	// device and FW compatibility
		private byte flags; 			// special conditions
		private short numberOfPartions;		// number of partitions
		private int size;  			// file size (4 byte)
		private byte[] numberUnit;   //  ASCII-symbols (16 bytes)
		private byte[] comment;      // ASCII-symbols (32 bytes)
		private byte[] dateCreate;    // creation date (12 bytes)

		THeader(){
			name = new byte[20];
			password = new byte[6];
			numberUnit = new byte[16];
			comment = new byte[32];
			dateCreate = new byte[12];
		}
		private void copyData(byte[] data){
			int index = 0;
			name =  Arrays.copyOfRange(data, index, index= index +20);
			version = data[index++];
			flags = data[index++];
			password = Arrays.copyOfRange(data, index, index= index +6);
			numberUnit = Arrays.copyOfRange(data, index, index= index +16);
			comment = Arrays.copyOfRange(data, index, index= index +32);
			dateCreate = Arrays.copyOfRange(data, index, index= index +12);
			// The partition count is a single signed byte.
			numberOfPartions = data[index++];
			size = (int) Common.fromByteArray(data, index, index= index +4);
		}
	}

	public short getErrorCode(){
		return errorCode;
	}
}
