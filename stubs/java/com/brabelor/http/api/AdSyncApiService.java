// Stand-in for the offerwall SDK's server API (AdSyncApiService, a Retrofit interface): the calls
// AdSyncList makes; HttpManager's stand-in answers them without a server.
package com.brabelor.http.api;

import retrofit2.Call;

public interface AdSyncApiService {

	Call<ResAdList> getAdList(String partnerNo, String uidNum, String pubIdx);

	Call<ResGetPackages> getPackages(String uidNum, String adverId, String target);

	Call<BaseResult> setPackages(String packageNum, String uidNum, String adverId, String installed);

	Call<BaseResult> setCpi(String adNo, String uidNum, String partnerNo, String deviceId, String adverId);

	Call<ResGetVungle> getVungle(String partnerNo, String uidNum, String dkey, String adverId);

	Call<BaseResult> setVungle(String partnerNo, String uidNum, int adNo, int point);
}
