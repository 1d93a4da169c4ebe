package net.odysseyservices.automatedui.holders;

import net.odysseyservices.automatedui.DeliveryItem;

/** Stand-in (see net.odysseyservices.automatedui.ServiceSoap12Stub): the out parameter of getJobDetail3. */
public final class ArrayOfDeliveryItemHolder implements javax.xml.rpc.holders.Holder {
	public DeliveryItem[] value;
}
