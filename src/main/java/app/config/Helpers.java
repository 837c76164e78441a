/*
 * Small shared utilities used by the other classes: hex-to-RGB conversion, array copying and
 * joining, bracket-choice substitution, MD5 hex digests, number formatting and grid-to-pixel
 * conversion. Each Helpers holds its own GameConstants, and SpriteGroup reaches the colour tables
 * through that field. LoginScreen.handshake builds all of its keys from md5.
 */
package app.config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helpers {
	public GameConstants constants = new GameConstants();
	public Helpers() {
		
	}
	
	public float[] parseHexColor(String hex) { // converts a hex value to a rgb vector with values between 0 and 1
		// Parsing "00"+hex as a long also accepts values whose top bit would make the int parse
		// fail. Example: "D400FF" gives r = 212/255 ≈ 0.83, g = 0, b = 1.
		int colorValue = (int)Long.parseLong("00" + hex,16);
		float r = (float)((colorValue & 0xFF0000) >> 16)/255;
		float g = (float)((colorValue & 0x00FF00) >> 8)/255;
		float b = (float)((colorValue & 0x0000FF))/255;
		return new float[] {r,g,b};
	}
	
	public int[] toIntArray(List<Integer> list){ // returns an integer array given an arraylist
		int[] ret = new int[list.size()];
		Iterator<Integer> iterator = list.iterator();
		int i = 0;
		// Each element is unboxed, so a null element in the list throws a NullPointerException.
		while (iterator.hasNext())
			ret[i++] = iterator.next().intValue();
		return ret;
	}
	
	public String[] copyFrom(String[] array, int start) { 
		// If start equals the length, the result is empty; a larger start gives a negative size
		// and throws.
		String[] ret = new String[array.length-start]; // returns a new array from the nth entry to the end
		for (int i = 0; i < ret.length; i++) {
			ret[i] = array[i+start];
		}
		return ret;
	}
	
	public String replaceBracketed(String line, int index) { // takes a string and an index, splits the brackets by the index and returns the formatted string
		Pattern pattern = Pattern.compile("\\[(.*?)\\]");
		Matcher matcher = pattern.matcher(line);
		// The matcher keeps scanning the original string, so replacements made to line never
		// change which brackets are found. Example: "[a,b] x" with index 1 becomes "b x"; an index
		// past the choices throws.
		while (matcher.find()) {
			String result = matcher.group(1);
			String[] resultArray = result.split(",");
			// replace swaps every occurrence of the bracketed text, so repeated identical brackets
			// all resolve on the first match.
			line = line.replace(matcher.group(0),resultArray[index]);
		}
		return line;
	}
	
	public String join(String del, String[] arrayJoin) { // joins a array of strings with a string delimeter and returns the joined string
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < arrayJoin.length; i++) {
			ret.append(arrayJoin[i]);
			// No delimiter goes after the last element, and an empty array yields "".
			if (i != (arrayJoin.length-1)) {
				ret.append(del);
			}
		}
		return ret.toString();
	}
	
	public void log(String message) {
		constants.getClass();
	}
	
	public String md5(String messages) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(messages.getBytes(),0,messages.length());
			// Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so the
			// result can be shorter than 32 characters.
			return new BigInteger(1,digest.digest()).toString(16);
		}catch (Exception e) {
			return null;
		}
	}
		
	public String formatNumber(int number) {
		// Groups thousands with the default locale's separator: 1234567 becomes "1,234,567".
		DecimalFormat formatter = new DecimalFormat("#,###");
		return formatter.format(number);
	}
	
	public int pixelX(int xPos, int yPos) { // converts grid position into pixel position
		// Converts to isometric screen coordinates. (1,1) maps to (0,0), and each step in x or y
		// adds 32 horizontally.
		return ((yPos-1) * 32) + ((xPos-1) * 32);
	}
	
	public int pixelY(int xPos, int yPos) { // converts grid position into pixel position
		// Pairs with pixelX: (2,1) gives y = 16 and (1,2) gives y = -16, so the two grid axes run
		// diagonally in opposite vertical directions.
		return ((xPos-1) * 16) - ((yPos-1) * 16);
	}
}
