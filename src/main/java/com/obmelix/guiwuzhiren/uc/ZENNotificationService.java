/*
 * Shows status-bar notifications from java.util.Timer tasks: two daily fixed-time messages
 * scheduled on the first start, plus one-off messages whose delay, title and content arrive as
 * intent extras. Each start enters onStartCommand, which schedules NotifyTask objects; each task
 * runs on its Timer thread and calls NotifyOnce on the service. Static fields shared across
 * instances hold a guard against scheduling the daily timers twice, a counter for notification ids
 * and a flag that suppresses VIP-salary messages. onDestroy cancels the tracked daily timers and
 * resets the guard.
 */
package com.obmelix.guiwuzhiren.uc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ZENNotificationService extends Service {

	/**
	 * Incremented before each notify, so every notification gets a new id (the first is 1) and
	 * does not replace earlier ones still shown.
	 */
	public static int number_ = 0;
	public static Boolean fixed_time_notification_ = false;
	public static Boolean get_vip_salary_ = false;
	
	/**
	 * One day in milliseconds, 86,400,000, which fits in an int; used as the repeat period and to
	 * roll a past first time forward.
	 */
	private static int tDayLength_ = 1000 * 60 * 60 * 24;
	
	/**
	 * The daily Timer threads of this service, cancelled in onDestroy.
	 */
	private ArrayList<Timer> dailyTimers_ = new ArrayList<Timer>();
	
	public enum eNotify {
		eNotify_Boss,
		eNotify_VIPSalary,
		eNotify_Manor,
		eNotify_GuiWuDaLuanDou,
		eNotify_ZuDuiFuBen,
		eNotify_GoldenBoss,
		eNotify_Custom,
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Called on a Timer thread; the posted notification opens UnityPlayerNativeActivity when
	 * tapped and is removed on tap.
	 */
	public void NotifyOnce(String title,String content,eNotify type) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// No notifications on older platforms
			return;
		}
		
		// Only VIP-salary messages are dropped while the static flag is true; other types ignore
		// it.
		if(type == eNotify.eNotify_VIPSalary && get_vip_salary_ == true)
		{
			// 本次不推送了！！！
			return;
		}
		
		NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent it = new Intent(getApplicationContext(), UnityPlayerNativeActivity.class);
		
        // NEW_TASK is required to launch an activity from a non-activity context; CLEAR_TOP brings
        // an existing instance forward instead of stacking another.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, it, 0);
		

		Notification.Builder bd = new Notification.Builder(getApplicationContext());
		bd.setAutoCancel(true);
		bd.setTicker(title);
		bd.setContentTitle(title);
		bd.setContentText(content);
		bd.setContentIntent(pending);
		bd.setSmallIcon(R.drawable.app_icon);
		bd.setWhen(System.currentTimeMillis());
		bd.setOngoing(false);
		bd.setSound(
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		number_++;
		
		NM.notify(number_, bd.build());
		
		
	}
	
	/**
	 * Holds one scheduled message; all fields must be set before scheduling, because run reads
	 * them later on the Timer thread.
	 */
	public class NotifyTask extends TimerTask {
		
		public String title_;
		public String content_;
		
		public eNotify type_;
		
		public ZENNotificationService s_;
		
		public void run() {
			s_.NotifyOnce(title_,content_,type_);
		}
		
	}
	
	private void setTimer(int hour,int minutes,String title,String content,eNotify type) {
		Timer t = new Timer();
		dailyTimers_.add(t);
		
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        
        NotifyTask n = new NotifyTask();
        n.s_ = this;
        n.title_ = title;
        n.content_ = content;
        n.type_ = type;
        
        // If now is 21:30 and the target is 20:00, delay is -5,400,000 ms; one added day gives
        // 81,000,000 ms, so the first run is 20:00 tomorrow, then every 24 hours.
        long delay = (c.getTimeInMillis() - System.currentTimeMillis());

        // Move the first run to the next occurrence of the given time
        while(delay < 0)
        {
        	delay += tDayLength_;
        }
        
		t.scheduleAtFixedRate(n, delay, tDayLength_);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Static guard, so the daily timers are set only once while the service lives; onDestroy
		// cancels them and clears it so a later start sets them again.
		if(fixed_time_notification_ == false)
		{
			fixed_time_notification_ = true;
			
			// Boss
            String title = "世界BOSS";
            String content = "柳生十兵卫向你下了战书，赶快来抗日啊！";
            setTimer(20, 0, title, content,eNotify.eNotify_Boss);
			
            title = "粮草护送";
            content = "活动期间护送粮草可获得150%银两奖励！";
            setTimer(12, 0, title, content,eNotify.eNotify_ZuDuiFuBen);
            
            Timer t = new Timer();
            dailyTimers_.add(t);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            
            t.scheduleAtFixedRate(new TimerTask() {
    			public void run() {
    			}
    		}, c.getTime(), tDayLength_);

            
		}
		
		// With START_STICKY the system may restart the service with a null intent; a start without
		// extras schedules no one-off message.
		if(intent != null)
		{
			Bundle data = intent.getExtras();
			
			if(data != null)
			{
				// A missing "Delay" extra reads as 0, so the message fires almost at once.
				long delay = data.getLong("Delay");
				
				String title = data.getString("Title");
				String content = data.getString("Content");
				
				setTimerDelay(delay,title,content,eNotify.eNotify_Custom);
			}
		}
		
		return START_STICKY;
	}
	
	public void setTimerDelay(long milliseconds,String title,String content,eNotify type) {
		NotifyTask n = new NotifyTask();
        n.s_ = this;
        n.title_ = title;
        n.content_ = content;
        n.type_ = type;
        
		// Each call makes its own Timer thread, which runs the task once after the delay.
		Timer t = new Timer();
        t.schedule(n,milliseconds);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for(Timer t : dailyTimers_) t.cancel();
		// Clearing the guard lets the next onStartCommand schedule the daily timers afresh.
		fixed_time_notification_ = false;
	}



}
