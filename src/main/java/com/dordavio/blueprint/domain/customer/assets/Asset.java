/*
 * Gives each asset type a fixed int id that is separate from its ordinal. For example,
 * ENERGY_BRIDGE has id 0.
 */
package com.dordavio.blueprint.domain.customer.assets;

/** A piece of hardware a customer can have or request. */
public class Asset {

    /** Asset types with their ids. */
    public enum Type {
        ENERGY_BRIDGE(0);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
