/*
 * Persistent named and described order variant with three flags: whether it is the main variant,
 * and whether a customer or a service point is mandatory. The id comes from the "mggenerator"
 * generator and is stored as an int4 column. The no-argument constructor leaves every flag false.
 */
package si.quasara.blagajna.order.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedAndDescribedEntity;

@Entity
public class OrderVariant extends NamedAndDescribedEntity
{
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	
	@Basic
	private boolean main;

	@Basic
	private boolean customerMandatory;

	@Basic
	private boolean servicePointMandatory;
	
	public OrderVariant()
	{
		
	}
	
	public OrderVariant(String name, String description, boolean main)
	{
		super(name, description);
		this.main = main;
	}

	public boolean isMain()
	{
		return main;
	}

	public void setMain(boolean main)
	{
		this.main = main;
	}

	public boolean isServicePointMandatory()
	{
		return servicePointMandatory;
	}

	public void setServicePointMandatory(boolean servicePointMandatory)
	{
		this.servicePointMandatory = servicePointMandatory;
	}

	public boolean isCustomerMandatory()
	{
		return customerMandatory;
	}

	public void setCustomerMandatory(boolean customerMandatory)
	{
		this.customerMandatory = customerMandatory;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}
}
