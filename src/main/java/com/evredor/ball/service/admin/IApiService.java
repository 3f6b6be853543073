/*
 * Declares refresh operations for fixtures and odds along with tgNotice messaging; the two
 * tgNotice overloads are chosen by argument types, either Long and String or three Strings.
 */
package com.evredor.ball.service.admin;

public interface IApiService {

	void refreshFixtures();
	
	void refreshFixturesTime();
	
	void refreshFixturesAll(boolean delFlag);

	void refreshFixturesAllTest(boolean delFlag);

	void refreshOdds();
	
	void refreshOddsTest(Long gid, String bizCode);

	void tgNotice(Long gid, String h);

    void tgNotice(String error, String error1, String error2);

    void tgMultNoticeRe();

    void tgMultNoticeWi();
}
