/*
 * Holds the four request parameters that NabisService.getDocuments sends: supplier id, client id
 * and a date range. The dates become query parameters and the ids become headers. A shared
 * TEST_FILTER instance is built when the class loads and spans from MIN_DATE to that moment. The
 * main method prints a JSON schema of this class, generated by Jackson.
 */
package si.quasara.blagajna.order.nabis;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsonschema.JsonSchema;

import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.util.DateUtils;

public class NabisFilter {

	public static final String TEST_CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String TEST_CLIENT_SUPPLIER_ID = "YOUR_CLIENT_SUPPLIER_ID";
	public static final Date MIN_DATE = DateUtils.createDate(1970, 1, 1);
	/**
	 * Its toDate is fixed when the class is initialized. Because the setters change this one
	 * shared instance, any change made through it is seen by every caller that uses TEST_FILTER.
	 */
	public static final NabisFilter TEST_FILTER =
			new NabisFilter(TEST_CLIENT_SUPPLIER_ID, TEST_CLIENT_ID, MIN_DATE, new Date());

	/**
	 * The constructor and setters do not check these annotations and store whatever is passed.
	 * getDocuments calls getTime on both dates, so a null date fails there with a
	 * NullPointerException.
	 */
	@NotNull
	private String clientSupplierId;
	@NotNull
	private String clientId;

	@NotNull
	private Date toDate;
	@NotNull
	private Date fromDate;

	public NabisFilter(String clientSupplierId, String clientId, Date fromDate, Date toDate) {
		this.clientSupplierId = clientSupplierId;
		this.clientId = clientId;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public String getClientSupplierId() {
		return clientSupplierId;
	}

	public void setClientSupplierId(String clientSupplierId) {
		this.clientSupplierId = clientSupplierId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	/**
	 * NON_NULL inclusion leaves schema attributes that have no value out of the printed JSON.
	 */
	private static String getJsonSchema(Class clazz) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		JsonSchema schema = mapper.generateJsonSchema(clazz);

		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(schema);
	}

	/**
	 * An IOException from schema generation is only printed, and main still returns normally.
	 */
	public static void main(String[] args) {
		try {
			System.out.println(NabisFilter.getJsonSchema(NabisFilter.class));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
