/*
 * Reads 36 skill records from /bin/skill.bin into an array kept by the instance that calls
 * loadSkills, and looks them up by 1-based id.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Skill {

	public final void loadSkills() {
		if (skills == null) {
			skills = new Skill[36];
		}
		InputStream resourceAsStream = getClass().getResourceAsStream(
				"/bin/skill.bin");
		DataInputStream dataInputStream = new DataInputStream(
				resourceAsStream);
		// Record order: skipped byte, UTF name, skipped byte, UTF label, int cost, byte level,
		// skipped int, byte type, skipped byte, skipped int, skipped byte, byte target, byte rank;
		// this must match the file exactly.
		for (int i = 0; i < skills.length; i++) {
			try {
				skills[i] = new Skill();
				dataInputStream.readByte();
				skills[i].name = dataInputStream.readUTF();
				dataInputStream.readByte();
				skills[i].label = dataInputStream.readUTF();
				skills[i].cost = dataInputStream.readInt();
				skills[i].level = dataInputStream.readByte();
				dataInputStream.readInt();
				skills[i].type = dataInputStream.readByte();
				dataInputStream.readByte();
				dataInputStream.readInt();
				dataInputStream.readByte();
				skills[i].target = dataInputStream.readByte();
				skills[i].rank = dataInputStream.readByte();
				switch (skills[i].type) {
				default:
					break;
				}
			} catch (Exception exception) {
				// A failed record is logged and the loop keeps reading from wherever the stream
				// stopped.
				exception.printStackTrace();
			}
		}
		try {
			dataInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Skill ids start at 1
	public final Skill getSkill(int i) {
		// getSkill(1) returns skills[0]; loadSkills must have run on this same instance first.
		return skills[i - 1];
	}

	private Skill[] skills;
	String name;
	String label;
	int cost;
	byte level;
	byte type;
	byte target;
	byte rank;
}
