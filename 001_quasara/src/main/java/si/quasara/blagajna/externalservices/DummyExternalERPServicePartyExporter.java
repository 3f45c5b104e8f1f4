/*
 * Party exporter that does nothing, kept as one lazily created instance; ExternalERPServiceFactory
 * returns it when the Opal ERP service is off.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.party.data.common.Party;

public class DummyExternalERPServicePartyExporter implements ExternalERPServicePartyExporter {

    private DummyExternalERPServicePartyExporter() {
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final DummyExternalERPServicePartyExporter instance = new DummyExternalERPServicePartyExporter();
    }

    public static DummyExternalERPServicePartyExporter getInstance() {
        return DummyExternalERPServicePartyExporter.InstanceHolder.instance;
    }

    @Override
    public void exportParty(Party party) {        
    }

}
