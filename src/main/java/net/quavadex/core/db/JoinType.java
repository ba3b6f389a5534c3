/*
 * Declares four constants naming one-to-one, one-to-many, many-to-one and many-to-many joins.
 */
package net.quavadex.core.db;

public enum JoinType {
	OneToOne, OneToMany, ManyToOne, ManyToMany;
}
