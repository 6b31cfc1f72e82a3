/* Stand-in of the host's shared API objects for this project: the Gson the host and plug-ins share, writing colours as "#aarrggbb". */
package net.runelite.http.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.awt.Color;
import java.io.IOException;

public final class RuneLiteAPI
{
	public static final Gson GSON = new GsonBuilder()
		.registerTypeAdapter(Color.class, new ColorAdapter().nullSafe())
		.create();

	private RuneLiteAPI()
	{
	}

	/** Writes "#aarrggbb"; reads that, "#rrggbb" or an ARGB number. */
	private static final class ColorAdapter extends TypeAdapter<Color>
	{
		@Override
		public void write(JsonWriter out, Color color) throws IOException
		{
			out.value(String.format("#%08x", color.getRGB()));
		}

		@Override
		public Color read(JsonReader in) throws IOException
		{
			if (in.peek() == JsonToken.NUMBER)
			{
				return new Color(in.nextInt(), true);
			}
			String value = in.nextString();
			long argb = Long.parseLong(value.substring(1), 16);
			return new Color((int) (value.length() == 7 ? 0xff000000L | argb : argb), true);
		}
	}
}
