/*
 * Writes a stored setup entry compactly: id always, q only when it is not 1, f only when true and
 * sc only when it is not None. Reading takes the same keys with those defaults, and null stands for
 * an empty slot both ways. Unknown keys are skipped.
 */
package renroro.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import renroro.RenroRoStackCompareID;

public class InventorySetupItemSerializableTypeAdapter extends TypeAdapter<InventorySetupItemSerializable>
{
	@Override
	public void write(JsonWriter out, InventorySetupItemSerializable item) throws IOException
	{
		if (item == null)
		{
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("id").value(item.id);
		if (item.q != 1)
		{
			out.name("q").value(item.q);
		}
		if (item.f)
		{
			out.name("f").value(true);
		}
		if (item.sc != null && item.sc != RenroRoStackCompareID.None)
		{
			out.name("sc").value(item.sc.name());
		}
		out.endObject();
	}

	@Override
	public InventorySetupItemSerializable read(JsonReader in) throws IOException
	{
		if (in.peek() == JsonToken.NULL)
		{
			in.nextNull();
			return null;
		}
		InventorySetupItemSerializable item = new InventorySetupItemSerializable();
		in.beginObject();
		while (in.hasNext())
		{
			switch (in.nextName())
			{
				case "id":
					item.id = in.nextInt();
					break;
				case "q":
					item.q = in.nextInt();
					break;
				case "f":
					item.f = in.nextBoolean();
					break;
				case "sc":
					item.sc = RenroRoStackCompareID.valueOf(in.nextString());
					break;
				default:
					in.skipValue();
			}
		}
		in.endObject();
		return item;
	}
}
