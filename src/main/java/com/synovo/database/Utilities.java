/*
 * Reads stored particulate readings from the local record database, reduces them to hourly, weekly
 * and monthly tables, and builds a checksummed time-sync frame. query_a_day_pm fills the 24-hour
 * grid and the three average fields. The week and month queries call it once per day and copy
 * those averages out, so each copy must follow its day query. Database reads share one static
 * lock, and each call reuses and returns the same result arrays.
 */
package com.synovo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synovo.pmi.PmiApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities {
	/**
	 * Hours with a stored row in the latest day query; each day query resets it.
	 */
	public static volatile int num = 0;	
	/**
	 * Static monitor shared by every instance, so queries made through separate objects never
	 * touch the database at once.
	 */
	private static String Lock = "udblock";
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int currentHour;
	private int currentMinute;
	private int currentSecond;
	private int currentWeek;
	private float pm_1_0_av = 0.00f;
	private float pm_2_5_av = 0.00f;
	private float pm_10_av = 0.00f;
	public int month_day_num = 0;
	public int[][] pm_data = new int[3][24];
	public float[][] pm_week_data = new float[3][7];
	public float[][] pm_month_data = new float[3][31];
	private static boolean jumpnian = false;
	private static boolean jumpyue = false;
	private static int jump = 0;
	
	idtDatabaseHelper recordhelper;
	public Utilities() {
		recordhelper = new idtDatabaseHelper(PmiApp.cx,"HRecordDatabase", null, 1);
	}

//#########################time####################################################################		
	private void getCourrentTime()
	{
		Calendar c = Calendar.getInstance();
		currentYear = c.get(Calendar.YEAR);
		currentMonth = c.get(Calendar.MONTH);
		currentDay = c.get(Calendar.DAY_OF_MONTH);
		currentHour = c.get(Calendar.HOUR_OF_DAY);
		currentMinute = c.get(Calendar.MINUTE);
		currentSecond = c.get(Calendar.SECOND);
		currentWeek = c.get(Calendar.WEEK_OF_MONTH);
	}
	
	/**
	 * Frame: 0xF0 header, 0x0B length, two-digit year, one-based month, day, hour, minute, second,
	 * week of month plus one, command, then a checksum over the first ten bytes.
	 */
	public byte[] synTimeData(byte cmd){	
		getCourrentTime();
		byte[] data = new byte[11];
		data[0] = (byte) 0xF0;
		data[1] = (byte) 0x0B;
		data[2] = (byte) (currentYear%100);
		data[3] = (byte) (currentMonth+1);
		data[4] = (byte) currentDay;
		data[5] = (byte) currentHour;
		data[6] = (byte) currentMinute;
		data[7] = (byte) currentSecond;
		data[8] = (byte) (currentWeek+1);
		data[9] = cmd;
		data[10] = CheckSum(data);
		return data;
	}
	
//#########################CheckSum####################################################################	
	public byte CheckSum(byte[] bytes){
		byte cs = 0;
		// Sums every byte but the last, the checksum slot; byte addition wraps, so 0xF0 plus 0x20
		// gives 0x10.
		for(int i=0;i<bytes.length-1;i++){
			cs += bytes[i];
			cs &= 0xff;
		}
		return cs;
	}
//#########################query_a_day_pm####################################################################	
	public int[][] query_a_day_pm(String s_day) 
	{
		num = 0;
		int pm_1_0 = 0;
		int pm_2_5 = 0;
		int pm_10 = 0;
		pm_1_0_av = 0;
		pm_2_5_av = 0;
		pm_10_av = 0;
		String old_str_data;
		String s_date;
		Cursor c = null;
		synchronized (Lock) {
			SQLiteDatabase db = recordhelper.getReadableDatabase();
			for(int i = 0;i<24;i++)
				{
					pm_data[0][i] = 0;
					pm_data[1][i] = 0;
					pm_data[2][i] = 0;
					old_str_data = "";
					// For day "Y-M-D" and hour 9 this matches h_date "Y-M-D-9-".
					s_date = s_day +"-"+ i +"-";		
					c = db.rawQuery("select * from HRecordTable where phone_number = ? and h_date = ? order by id desc",
							new String[] { PmiApp.phone_number,s_date});
					// After one row old_str_data equals s_date, so only the newest row per hour is
					// read; empty hours stay 0 and are left out of num.
					while (c.moveToNext() && !old_str_data.equals(s_date))
					{
						old_str_data = s_date;
						pm_data[0][i] = Integer.parseInt((c.getString(c.getColumnIndex("pm_1_0"))));
						pm_data[1][i] = Integer.parseInt((c.getString(c.getColumnIndex("pm_2_5"))));
						pm_data[2][i] = Integer.parseInt((c.getString(c.getColumnIndex("pm_10"))));
						
						num++;
						pm_1_0 += pm_data[0][i];
						pm_2_5 += pm_data[1][i];
						pm_10 += pm_data[2][i];
					}
					c.close();
				}
			db.close();
		}
		// Averages cover only hours with data; with none they stay 0.
		if(num!=0)
		{
		pm_1_0_av = (float) pm_1_0 / num;
		pm_2_5_av = (float) pm_2_5 / num;
		pm_10_av = (float) pm_10 / num;	
		}
		return pm_data;
	}
	public float[][] query_a_week_pm(String nian,String yue,String[] week_day) 
	{
		String s_day;
		int len = week_day.length ;
		if(len>7)
			len=7;
		for(int m = 0;m<7;m++)
		{
			pm_week_data[0][m] = 0;
			pm_week_data[1][m] = 0;
			pm_week_data[2][m] = 0;
		}
		
		jumpnian = false;
		jumpyue = false;
		jump = 0;
		// Looks for a drop in day numbers, which marks a month boundary. Entries 0 to 6 are read,
		// so week_day needs seven. For 29,30,31,1,2,3,4 jump is 3.
		for(int j=0;j<6;j++)
		{
			if(Integer.parseInt(week_day[j])>Integer.parseInt(week_day[j+1]))
			{
				jumpyue = true;
				jump = j + 1;
				if(Integer.parseInt(yue)==1)
				{
					jumpnian = true;
				}
				break;
			}
		}
		
		for(int i = 0 ; i < len ; i++)
		{
		if(jumpyue)
		{
			s_day = get_s_day(nian, yue, week_day, i) ;	
		}
		else			
		s_day = nian + "-" + yue +"-" + week_day[i];
		
		query_a_day_pm(s_day);
		pm_week_data[0][i] = pm_1_0_av;
		pm_week_data[1][i] = pm_2_5_av;
		pm_week_data[2][i] = pm_10_av;
		
		}
		return pm_week_data;
	}
	
	/**
	 * With month 3 and jump 3, indices 0 to 2 get month 2; with month 1 they get December of the
	 * prior year.
	 */
	private String get_s_day(String nian,String yue,String[] week_day,int i)
	{
		int y= Integer.parseInt(nian);
		int m= Integer.parseInt(yue);
		String s_day;
		s_day = nian + "-" + yue +"-" + week_day[i];
		if(i<jump)
		{
			if(jumpnian)
			{
				y--;
				m=12;
				s_day = y+ "-" + m +"-" + week_day[i];
			}
			else
			{
				m--;
				s_day = y+ "-" + m +"-" + week_day[i];				
			}
		}		
		return s_day;
	}
	
	public float[][] query_a_month_pm(String nian,String yue,String[] month_day) 
	{

		String s_day;
		int j = 0;
		int k = 0;
		int n = 0;
		boolean jj = false;		
		for(int m = 0;m<31;m++)
		{
			pm_month_data[0][m] = 0;
			pm_month_data[1][m] = 0;
			pm_month_data[2][m] = 0;
		}
		
		// j is the first "1" and k the second, bounding one month in a grid padded with
		// neighbouring days; with no second "1" k stays 0 and nothing is queried.
		for(int i = 0 ; i<month_day.length;i++)
		{
			if(jj == false && month_day[i].equals("1"))
			{
				j = i;
				jj = true;
			}
			else if(jj == true && k==0 &&month_day[i].equals("1")){
				k = i;
			}
		}
		month_day_num = 0;
		// Caps the span at 31 to fit pm_month_data.
		if((k-j)>31)
		{
			k = j+31;
		}
		
		for(int i = j ; i < k ; i++)
		{
			month_day_num++;			
			s_day = nian + "-" + yue +"-" + month_day[i];
			query_a_day_pm(s_day);		
			pm_month_data[0][n] = pm_1_0_av;
			pm_month_data[1][n] = pm_2_5_av;
			pm_month_data[2][n] = pm_10_av;
			n++;
		}
		return pm_month_data;
	}
	public static String getCurrentTime(){ 
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");     
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
	    return formatter.format(curDate);
	}	
}
