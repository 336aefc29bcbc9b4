// Stand-in for the offerwall SDK's HttpManager: no network; every API call is answered on the
// main thread with a successful empty answer (no ads, no packages, 0 points).
package com.brabelor.http;

import android.os.Handler;
import android.os.Looper;

import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetPackages;
import com.brabelor.http.api.ResGetVungle;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpManager {
	private static final HttpManager INSTANCE = new HttpManager();

	private final AdSyncApiService apiService = new AdSyncApiService() {
		public Call<ResAdList> getAdList(String partnerNo, String uidNum, String pubIdx) {
			return new Answered<ResAdList>(new ResAdList());
		}

		public Call<ResGetPackages> getPackages(String uidNum, String adverId, String target) {
			return new Answered<ResGetPackages>(new ResGetPackages());
		}

		public Call<BaseResult> setPackages(String packageNum, String uidNum, String adverId, String installed) {
			return new Answered<BaseResult>(new BaseResult());
		}

		public Call<BaseResult> setCpi(String adNo, String uidNum, String partnerNo, String deviceId, String adverId) {
			return new Answered<BaseResult>(new BaseResult());
		}

		public Call<ResGetVungle> getVungle(String partnerNo, String uidNum, String dkey, String adverId) {
			return new Answered<ResGetVungle>(new ResGetVungle());
		}

		public Call<BaseResult> setVungle(String partnerNo, String uidNum, int adNo, int point) {
			return new Answered<BaseResult>(new BaseResult());
		}
	};

	public static HttpManager getInstance() {
		return INSTANCE;
	}

	public AdSyncApiService getApiService() {
		return apiService;
	}

	/** A call whose answer is already known; enqueue delivers it on the main thread. */
	private static final class Answered<T> implements Call<T> {
		private final T body;
		private volatile boolean executed;
		private volatile boolean canceled;

		Answered(T body) {
			this.body = body;
		}

		/**
		 * Unlike Retrofit's calls, a second execute or enqueue does not throw
		 * IllegalStateException here, and a canceled call still succeeds.
		 */
		public Response<T> execute() {
			executed = true;
			return Response.success(body);
		}

		public void enqueue(final Callback<T> callback) {
			executed = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// A canceled call gets no callback here, where Retrofit would call onFailure.
					if (!canceled) {
						callback.onResponse(Answered.this, Response.success(body));
					}
				}
			});
		}

		public boolean isExecuted() {
			return executed;
		}

		public void cancel() {
			canceled = true;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public Call<T> clone() {
			return new Answered<T>(body);
		}

		public Request request() {
			throw new UnsupportedOperationException("answered without an HTTP request");
		}

		public Timeout timeout() {
			return Timeout.NONE;
		}
	}
}
