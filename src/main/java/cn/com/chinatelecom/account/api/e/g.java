package cn.com.chinatelecom.account.api.e;

import java.util.Timer;
import java.util.TimerTask;

import cn.com.chinatelecom.account.a.b;

/** The timer that f.c schedules: sends the waiting batch with the reporter's context, then ends its timer's thread. */
class g extends TimerTask {
	private final Timer timer;

	g(Timer timer) {
		this.timer = timer;
	}

	@Override
	public void run() {
		timer.cancel();
		f.sendBatch(b.a());
	}
}
