/*
 * Declares, with JAX-RS annotations, the JSON GET endpoints under /rest/json for listing parties
 * by a search sentence or fetching one by tax number.
 */
package si.quasara.advantik.cloud.party.registry.ecr.dto.v1.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import si.quasara.advantik.cloud.party.registry.ecr.dto.v1.Party;

@Path("/rest/json")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface PartyRegistryEcrResource {
	// Overrides the class-level JSON type so the reply is plain text.
	@GET
	@Path("/ping")
	@Produces({ MediaType.TEXT_PLAIN })
	String ping();
	// The sentence is a path segment, so it cannot contain an unencoded slash.
	@GET
	@Path("/party/search/{searchSentence}")
	List<Party> search(@PathParam("searchSentence") String sentence);
	
	@GET
	@Path("/party/{taxNumber}")
	Party getByTaxNumber(@PathParam("taxNumber") String taxNumber);
}
