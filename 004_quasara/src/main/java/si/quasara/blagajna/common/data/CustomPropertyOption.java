/*
 * A named choice in a property type's option list. Its property holds the typed value that
 * CustomProperty getters return when this option is selected, and its name serves as the string
 * value.
 */
package si.quasara.blagajna.common.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import si.quasara.common.data.NamedAndDescribedEntity;

@Entity
public class CustomPropertyOption extends NamedAndDescribedEntity {
    @Id @GeneratedValue(generator = "mggenerator") private Long id;
    /**
     * Cascade ALL means that saving or deleting the option does the same to the property holding
     * its value.
     */
    @ManyToOne(cascade = { CascadeType.ALL }) @JoinColumn(name = "custom_property_id") private CustomProperty property;
    /**
     * These are the properties that point at this option; removing the option also removes them.
     */
    @OneToMany(mappedBy = "option", cascade = { CascadeType.REMOVE }) private Set<CustomProperty> connectedProperties = new HashSet<CustomProperty>();

    public CustomPropertyOption() {
    }

    public CustomPropertyOption(String name, String description) {
        super(name, description);
    }

    public CustomProperty getProperty() {
        return property;
    }

    public void setProperty(CustomProperty property) {
        this.property = property;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
