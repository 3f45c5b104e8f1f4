package si.quasara.bentral.dto;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A guest entered in the property's guestbook, with the state of the guest's eTurizem
 * registration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuestbookItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("gender")
    private GuestbookCode gender;

    @JsonProperty("dateOfBirth")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date dateOfBirth;

    @JsonProperty("documentType")
    private GuestbookCode documentType;

    @JsonProperty("documentNumber")
    private String documentNumber;

    @JsonProperty("eTurizem")
    private ETurizem eTurizem;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public GuestbookCode getGender() {
        return gender;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public GuestbookCode getDocumentType() {
        return documentType;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public ETurizem geteTurizem() {
        return eTurizem;
    }

    /**
     * A coded value of the guestbook, such as a gender or a document type, with its description.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GuestbookCode {

        @JsonProperty("description")
        private String description;

        public String getDescription() {
            return description;
        }
    }

    /**
     * Status "1" means the guest is registered in eTurizem.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ETurizem {

        @JsonProperty("status")
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
