/*
 * Writes a string to a file, optionally appending, and reads a whole text file back as lines; both
 * methods swallow errors, and reading signals failure by returning null.
 */
package com.gardarix.myclasses;

import com.gardarix.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FileHandler {
	public static final String FILE_PREFIX = "DFM_S7_";

	public void writeStringToFile(File file, String str, boolean append){ 		
		try (FileWriter writer = new FileWriter(file, append)) {
			writer.write(str); 			
			writer.flush(); 			
		} catch (Exception e){
			Common.delay(1);
		}
	}

	/**
	 * readLine strips each terminator and every line, the last included, gets "\n", so line
	 * endings become "\n" and an empty file yields an empty buffer.
	 */
	public StringBuffer readAllFile(String filePath){
		String line = "";
		StringBuffer buf;
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			buf= new StringBuffer();

			line = reader.readLine();
			while (line != null) {
				buf.append(line).append("\n");
				line = reader.readLine();
			}
		} catch (Exception e) {
			buf = null;
		}
		return buf;
	}
}
