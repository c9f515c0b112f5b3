package cn.com.chinatelecom.account.api.e;

import java.util.TimerTask;

import cn.com.chinatelecom.account.a.b;

/** The timer that f.c schedules: sends the waiting batch with the reporter's context. */
class g extends TimerTask {
	@Override
	public void run() {
		f.access$12900(b.a());
	}
}
