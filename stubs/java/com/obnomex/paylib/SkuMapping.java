// Stand-in for paylib's SkuMapping (store adapter library, served by no registry): maps P4P product ids to store SKUs and back.
package com.obnomex.paylib;

public interface SkuMapping {

	/** @return the P4P product id for a store sku (the sku itself when it is not mapped) */
	String mapToPlatformSku(String storeSku);

	/** @return the store sku for a P4P product id (the id itself when it is not mapped) */
	String mapToStoreSku(String platformSku);

}
