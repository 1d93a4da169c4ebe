package zenvizo.rest;

/**
 * The REST server reached over TLS (https): the class that zenvizo.process.bpel.RestServer
 * gives as the REST configuration class of the processes converted to REST services.
 */
public class TLSServer
{
}
