/*
 * Gives the till one shared bon API object whose delegate is a BonApiImpl. The delegate is built
 * from EdavkiBonApiCredentialsProvider credentials and an endpoint chosen by development or demo
 * mode.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.edavki.bon.BonApi;
import si.quasara.edavki.bon.BonApiImpl;
import si.quasara.edavki.bon.DelegatingBonApi;
import si.quasara.edavki.bon.service.EndpointType;

public class EdavkiBonApi extends DelegatingBonApi {

	private static EdavkiBonApi instance;

	private EdavkiBonApi() {

	}

	public static EdavkiBonApi getInstance() {
		if (instance == null) {
			instance = new EdavkiBonApi();
		}
		return instance;
	}

	/**
	 * Builds a fresh BonApiImpl on each call, so it reflects the settings and mode current at that
	 * moment.
	 */
	protected BonApi getDelegate() {
		return new BonApiImpl(new EdavkiBonApiCredentialsProvider().getCredentials(), getEndpointType());
	}

	@NotNull
	private EndpointType getEndpointType() {
		return Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty() ? EndpointType.STAGING : EndpointType.PRODUCTION;
	}
}
