package hmi.network.base.constants;

/**
 * Builds a URL text.
 */
public interface URLBuilderInterface {
	String build();
}
