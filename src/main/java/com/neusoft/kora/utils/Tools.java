/*
 * Packs a string array into one text token and back. Items are wrapped in ^ marks, each byte is
 * shifted by 4, Base64-encoded, shifted back and Base64-encoded again; decode reverses each step.
 */
package com.neusoft.kora.utils;

public class Tools {

	public static String encode(String[] data) {
		StringBuffer buf = new StringBuffer("");
		for (int k = 0; k < data.length; k++) {
			buf.append("^").append(data[k]).append("^");
		}
		byte[] bData = new byte[buf.length()];

		char[] tempCharArray = new char[buf.length()];
		buf.getChars(0, buf.length(), tempCharArray, 0);

		for (int i = 0; i < tempCharArray.length; i++) {
			bData[i] = (byte) (tempCharArray[i] + 4);
		}
		byte[] b64 = Base64.encode(bData);

		for (int j = 0; j < b64.length; j++) {
			b64[j] -= 4;
		}

		return new String(Base64.encode(b64));
	}

	public static String[] decode(String data) {
		byte[] b64 = Base64.decode(data.getBytes());

		for (int j = 0; j < b64.length; j++) {
			b64[j] += 4;
		}

		byte[] bData = Base64.decode(b64);

		for (int i = 0; i < bData.length; i++) {
			bData[i] -= 4;
		}

		// Splits on the ^^ between neighbours, then strips the outer ^ marks, so any ^ inside an
		// item is lost.
		String[] items = new String(bData).split("\\^\\^", -2);

		for (int k = 0; k < items.length; k++) {
			items[k] = items[k].replaceAll("\\^", "");
		}

		return items;
	}

	public static void main(String[] args) {

	}

}
