/*
 * Maps a numeric result code, given as a string, to one of the ResultContent messages.
 */
package com.neusoft.kora.data;

public class ResultInfo {

	public static String getResult(String result){
		// Throws NumberFormatException for null, empty or non-numeric input such as "1a"; a
		// leading sign such as "+1" is accepted and maps like "1".
		int code = Integer.parseInt(result);
		// Stays null when no case matches, so "999" returns null and callers must handle a null
		// message.
		String msg = null;
		switch (code) {
		case 1:
			msg = ResultContent.SUCCESS;
			
			break;
			
		case 2:
			msg = ResultContent.FAIL;
			
			break;
			
		case 11:
			msg = ResultContent.TOKEN_ERROR;
			
			break;
			
		case 12:
			msg = ResultContent.NO_DATA_ERROR;
			
			break;
			
		case 101:
			msg = ResultContent.CODE_ERROR;
			
			break;
			
		// Both 4102 and 102 mean the phone number is already registered.
		case 4102:
		case 102:
			msg = ResultContent.PHONE_ERROR;
			
			break;
			
		case 103:
			msg = ResultContent.PHONE_NUM_ERROR;
			
			break;
			
		case 104:
			msg = ResultContent.NO_PHONE_ERROR;
			
			break;
			
		case 150:
			msg = ResultContent.NO_USER_ERROR;
			
			break;
			
		case 151:
			msg = ResultContent.PWD_ERROR;
			
			break;
			
		case 201:
			msg = ResultContent.ORDER_ERROR;
			
			break;
			
		case 202:
			msg = ResultContent.UNCHECK_ERROR;
			
			break;
			
		case 203:
			msg = ResultContent.CHECK_ERROR;
			
			break;
			
		// Returns null because GET_CAR_ERROR is null.
		case 204:
			msg = ResultContent.GET_CAR_ERROR;
			
			break;
			
		case 205:
			msg = ResultContent.SET_CAR_ERROR;
			
			break;
			
		case 206:
			msg = ResultContent.CAR_KEY_ERROR;
			
			break;
		// 207 uses PAY_BAL_ERROR, which has the same text as AMT_ERROR.
		case 207:
			msg = ResultContent.PAY_BAL_ERROR;
			
			break;
		// Deposit balance too low to rent.
		case 208:
			msg = ResultContent.SHOT_PAY_ERROR;
			
			break;
			
		case 301:
			msg = ResultContent.USER_UPDATE_ERROR;
			
			break;
			
		case 302:
			msg = ResultContent.CAR_IS_ORDER_ERROR;
			
			break;
			
		case 401:
			msg = ResultContent.PARAMETER_ERROR;
			
			break;
			
		// Any unlisted code, including negative ones, falls through and returns null.
		default:
			
			break;
		}
		return msg;
	}
}
