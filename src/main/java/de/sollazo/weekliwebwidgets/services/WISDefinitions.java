package de.sollazo.weekliwebwidgets.services;

/**
 * Definitions shared by the Sollazo services.
 */
public class WISDefinitions {

    /**
     * Product type of a Sollazo document. The int value is the one the web pages pass
     * through "SollazoWebInterface" and the one put into intent extras.
     */
    public enum ProductType {
        /**
         * These ints are read by web pages and put in intent extras, so renumbering a constant
         * breaks both sides.
         */
        WISProductTypeUndefined(0),
        WISProductTypeBrochure(1),
        WISProductTypePublication(2);

        private final int value;

        ProductType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Get the product type of the given int value.
         *
         * @param value int value of the product type
         * @return the product type, WISProductTypeUndefined for an unknown value
         */
        public static ProductType fromInt(int value) {
            // Unknown values fall back to Undefined instead of throwing: fromInt(7) and
            // fromInt(-1) both give WISProductTypeUndefined.
            for (ProductType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return WISProductTypeUndefined;
        }
    }
}
