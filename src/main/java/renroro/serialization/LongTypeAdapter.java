/*
 * Reads and writes a long as a JSON number, also accepting a long written as a string, and null
 * as null.
 */
package renroro.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class LongTypeAdapter extends TypeAdapter<Long>
{
	@Override
	public void write(JsonWriter out, Long value) throws IOException
	{
		if (value == null)
		{
			out.nullValue();
		}
		else
		{
			out.value(value.longValue());
		}
	}

	@Override
	public Long read(JsonReader in) throws IOException
	{
		if (in.peek() == JsonToken.NULL)
		{
			in.nextNull();
			return null;
		}
		// nextLong also parses a quoted number.
		return in.nextLong();
	}
}
