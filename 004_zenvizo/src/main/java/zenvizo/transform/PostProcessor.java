package zenvizo.transform;

/**
 * Called after a transformation, named by the post-processor entry of a transformer
 * definition, to finish the output from the input.
 */
public interface PostProcessor
{
    public void postProcess(Object input, Object output);
}
