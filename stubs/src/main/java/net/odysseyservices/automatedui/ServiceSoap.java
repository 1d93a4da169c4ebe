package net.odysseyservices.automatedui;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import net.odysseyservices.automatedui.holders.ArrayOfDeliveryItemHolder;

/** Stand-in (see ServiceSoap12Stub): the operations of the Odyssey gateway's web service that SmsOdyssey calls. */
public interface ServiceSoap extends java.rmi.Remote {
	BroadcastReturn startBroadcast(Broadcast b) throws RemoteException;

	int getCustomerNumber() throws RemoteException;

	String[] getDocuments() throws RemoteException;

	String[] getLists() throws RemoteException;

	void getJobDetail3(String job, String item, boolean failedOnly, boolean withDocuments, ArrayOfDeliveryItemHolder items, StringHolder trackingID,
			IntHolder count) throws RemoteException;

	JobStats[] statusEx2() throws RemoteException;

	DeliveryItem2[] getItemDetailByDates2(String start, String end, String trackingID, boolean failedOnly) throws RemoteException;

	FileReference getReport(String job) throws RemoteException;

	FileReference getTrackingJobDetailAsAFile(String job, String kind, String format) throws RemoteException;
}
