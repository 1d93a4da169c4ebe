package fileCopy;

public class Deployer extends zenvizo.process.DeployerBase {
	public static void main(String args []) throws Exception {
		String [] procNames={"FileCopy"};
		for(int i=0;i<1;i++) {
			Object obj=getHome(args, procNames[i]);
			FileCopyHome home=(FileCopyHome)
				javax.rmi.PortableRemoteObject.narrow(obj,FileCopyHome.class);
			FileCopyEjb ejb=home.create();
			if(isUndeploy(args)==false)
				ejb.deploy();
			else
				ejb.undeploy();
			ejb.remove();
		}
	}
}
