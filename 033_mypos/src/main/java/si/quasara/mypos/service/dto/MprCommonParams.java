package si.quasara.mypos.service.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import si.quasara.mypos.MyPOSService;
import si.quasara.mypos.utils.SignatureUtils;

/**
 * Values every request carries. The signature is made over all of them, joined with ';' in the
 * order the request sends them: version, login, key index, tid, ruid, then the request's own.
 */
public abstract class MprCommonParams {
	private final String version = MyPOSService.VERSION;
	private final String login = MyPOSService.LOGIN;
	private final Integer keyIndex = MyPOSService.KEY_INDEX;
	private final String tid;
	private final String txnUid;
	private byte[] signature;

	MprCommonParams(String tid, String txnUid) {
		this.tid = tid;
		this.txnUid = txnUid;
	}

	/**
	 * Called by each subclass once its own values are set.
	 */
	void sign(Object... requestValues) {
		List<String> values = new ArrayList<>();
		values.add(version);
		values.add(login);
		values.add(String.valueOf(keyIndex));
		values.add(tid);
		values.add(txnUid);
		for (Object value : requestValues) {
			values.add(String.valueOf(value));
		}
		signature = SignatureUtils.getInstance().sign(String.join(";", values));
	}

	/**
	 * Amounts travel as text with two decimals, e.g. 1.3 as "1.30".
	 */
	static String toStringAmount(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public String getVersion() {
		return version;
	}

	public String getLogin() {
		return login;
	}

	public Integer getKeyIndex() {
		return keyIndex;
	}

	public String getTid() {
		return tid;
	}

	public String getTxnUid() {
		return txnUid;
	}

	public byte[] getSignature() {
		return signature;
	}
}
