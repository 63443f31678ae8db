package org.alrinex.spark;

/**
 * A discount policy of the ABC market: its id, type ("sale" or "purchase"), name and
 * specification. ABCBlock.DiscountPolicy is the form a reply is parsed into.
 */
public class DiscountPolicy {
	public short m_PolicyId;
	public String m_Type;
	public String m_Name;
	public String m_Spec;

	public DiscountPolicy() {
		m_Type = "";
		m_Name = "";
		m_Spec = "";
	}

	public short getPolicyId() {
		return m_PolicyId;
	}

	public String getType() {
		return m_Type;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * @return the policy specification, never null
	 */
	public String getSpecification() {
		return m_Spec;
	}

	public void setPolicyId(short pId) {
		m_PolicyId = pId;
	}

	public void setType(String type) {
		m_Type = (type == null) ? "" : type;
	}

	public void setName(String name) {
		m_Name = (name == null) ? "" : name;
	}

	public void setSpecification(String spec) {
		m_Spec = (spec == null) ? "" : spec;
	}
}
