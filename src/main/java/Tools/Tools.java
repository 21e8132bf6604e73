package Tools;

/**
 * The tag helpers of Tools_2 under the name the violation queries use.
 */
public class Tools extends Tools_2 {
}
