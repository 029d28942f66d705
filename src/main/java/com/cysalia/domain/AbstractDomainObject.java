/*
 * Base class for persisted domain objects whose identity is their id alone. Equality requires the
 * same concrete class and equal ids, and two null ids count as equal. The hash is derived from the
 * id only, so it agrees with equals.
 */
package com.cysalia.domain;

import java.io.Serializable;

public abstract class AbstractDomainObject<I extends Serializable> implements IDomainObject<I> {
	private static final long serialVersionUID = 1L;

	protected I id;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractDomainObject<?> other = (AbstractDomainObject<?>) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public I getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public void setId(I id) {
		this.id = id;
	}
}
