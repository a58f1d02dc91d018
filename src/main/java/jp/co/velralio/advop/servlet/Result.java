/*
 * Lists the outcomes exchanged with the remote services, each pairing the numeric code carried in
 * intent extras with the text written back as the HTTP response body. of maps a received code
 * string back to its constant.
 */
package jp.co.velralio.advop.servlet;

enum Result {		// 戻り値の定義
	OK(1, "Succeed"),
	NG(0, "Failed"),
	NG_SOME(2, "Failed some"),
	UNDEFINED(-1, "Undefined"),
	// Illegal file.
	ILLEGAL_FILE(-2, "Failed error:-2"),
	// [M5.2]エンジン更新用ファイルがない場合
	APL_NOT_FOUND(-3, "Failed error:-3"),
	// Not enough storage to process counterfeit application
	STORAGE_NOT_ENOUGH(-4, "Failed error:-4"),
	// [M4.2]ファームアップデートアプリが、
	//       ファームアップデートタイプの異なる
	//       エンジン更新用ファイルをインストールしようとした場合
	VERSION_ERROR(-12, "Failed error:-12"),
	// [M3]送信された制御コードの署名が不正の場合、付属アプリが返すエラーコード
	INVALID_SIGN(-602, "Failed error:-602"),
	// [M4.3]同一バージョンへの更新または下位バージョンへのアップデートが要求された場合
	VERSION_UP_PROHIBITED(-603, "Failed error:-603"),
	// [M9]アプリオフライン要求
	APL_OFFLINE_FAIL(-604, "Failed error:-604"),
	// ファイル受信失敗
	FILE_RECEPTION_FAILURE(-605, "Failed error:-605"),
	// AccessMgrErr
	AUTH_FAIL(-610, "Failed error:-610"),
	// [M2.2]該当MFPの機種では実行不可であることをIPCResponseに設定して応答
	INVALID_MACHINE_MODEL_ERROR(-611, "Failed error:-611"),
	// [M5]指定された機能が制限となったことをIPCResponseに設定して応答
	LIMIT_FUNC_ERROR(-612, "Failed error:-612"),
	// [M2.1]ディスクに異常があることをIPCResponseに設定して応答
	HDD_ERROR(-613, "Failed error:-613"),
	// [M14]Fault
	UNKNOWN_ERROR(-699, "Failed error:-699"),
	// ファームウェア版数エラー
	MICROCOMPUTER_FW_VERSION_ERROR(-701, "Failed error:-701"),
	// ファイル形式エラー
	FILE_FORMAT_ERROR(-709, "Failed error:-709"),
	// 書き込みエラー
	WRITE_ERROR(-710, "Failed error:-710"),
	// [M10.1] MFPボタンによるファーム更新中、または機差インジェクション実施中にリモートファーム更新を受けた場合
	RFU_FIRM_UPDATE(-500, "Failed error:-500"),
	// [M10.2] リモートファーム更新中、または機差インジェクション実施中にリモートファーム更新を受けた場合
	RFU_FIRM_UPDATE_REQUESTED(-501, "Failed error:-501");

	/**
	 * Searches values() for the constant whose code, written in decimal, equals the string, e.g.
	 * "-605" yields FILE_RECEPTION_FAILURE. Null, unknown codes and other spellings such as "+1"
	 * give UNDEFINED, which callers treat like no reply.
	 */
	public static Result of(String code) {
		for (Result r : Result.values()) {
			if (String.valueOf(r.code).equals(code)) {
				return r;
			}
		}
		return Result.UNDEFINED;
	}

	public final int code;
	public final String message;

	private Result(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
