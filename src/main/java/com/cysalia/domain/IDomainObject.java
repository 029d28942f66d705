/*
 * Contract for serializable objects that carry an id of a serializable type.
 */
package com.cysalia.domain;

import java.io.Serializable;

public interface IDomainObject<I extends Serializable> extends Serializable {

	I getId();

	void setId(I id);
}
