package eu.maxschuster.dataurl;

import java.io.Serializable;
import java.net.MalformedURLException;

/**
 * This interface defines a strategy for serialising or unserialising
 * a {@link DataUrl}.
 */
public interface IDataUrlSerializer extends Serializable {

    /**
     * Creates a valid dataURL string from a {@link DataUrl}.
     *
     * @param dataUrl A DataUrl
     * @return The valid dataURL string representing the given {@link DataUrl}
     * @throws java.net.MalformedURLException If the dataURL could not
     * be constructed
     */
    String serialize(DataUrl dataUrl) throws MalformedURLException;

    /**
     * Creates a {@link DataUrl} object from a valid dataURL string.
     *
     * @param dataUrlString The valid dataURL string
     * @return The {@link DataUrl} object representing
     * the given dataURL string
     * @throws java.net.MalformedURLException If the given dataURL could not be parsed
     */
    DataUrl unserialize(String dataUrlString) throws MalformedURLException;

}
