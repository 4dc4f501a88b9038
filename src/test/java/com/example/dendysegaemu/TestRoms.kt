package com.example.dendysegaemu

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Builds tiny 32 KiB Game Boy ROMs for tests. The code loops forever reading the joypad: it stores
 * the raw d-pad read at 0xC001, the raw button read at 0xC002, and increments 0xC000 on every pass
 * while any button or direction is held, so held input changes the saved state.
 */
object TestRoms {
    fun gameBoy(): ByteArray = build(0x00)

    /** Same ROM with the CGB flag set. */
    fun gameBoyColor(): ByteArray = build(0x80)

    /**
     * Writes the example games that host runs bundle as the app's assets (build-android.sh adds
     * args[0]/assets to the resources): two Game Boy Color ROMs, one with a cover, and one Game Boy
     * ROM.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val assets = File(args[0], "assets")
        fun write(path: String, bytes: ByteArray) =
            File(assets, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        write("roms/gbc/Pixel Quest.gbc", gameBoyColor())
        write("roms/gbc/alpha Run.gbc", gameBoyColor())
        write("roms/gb/Block Drop.gb", gameBoy())
        write("covers/gbc/Pixel Quest.png", File("src/main/res/drawable-nodpi/gamepad_mapping_controller.png").readBytes())
    }

    /** Logo bitmap that the header must contain at 0x104. */
    private val logo = intArrayOf(
        0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83,
        0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89, 0x00, 0x0E,
        0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63,
        0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E
    )

    /** Program at 0x150. */
    private val code = intArrayOf(
        0xF3,             // 0150 di
        0x31, 0xFE, 0xFF, // 0151 ld sp, $FFFE
        0x3E, 0x20,       // 0154 loop: ld a, $20 (select d-pad)
        0xE0, 0x00,       // 0156 ldh ($FF00), a
        0xF0, 0x00,       // 0158 ldh a, ($FF00)
        0xF0, 0x00,       // 015A ldh a, ($FF00) (read again to settle)
        0x47,             // 015C ld b, a
        0x3E, 0x10,       // 015D ld a, $10 (select buttons)
        0xE0, 0x00,       // 015F ldh ($FF00), a
        0xF0, 0x00,       // 0161 ldh a, ($FF00)
        0xF0, 0x00,       // 0163 ldh a, ($FF00)
        0x4F,             // 0165 ld c, a
        0x3E, 0x30,       // 0166 ld a, $30 (deselect both)
        0xE0, 0x00,       // 0168 ldh ($FF00), a
        0x78,             // 016A ld a, b
        0xEA, 0x01, 0xC0, // 016B ld ($C001), a
        0x79,             // 016E ld a, c
        0xEA, 0x02, 0xC0, // 016F ld ($C002), a
        0xA0,             // 0172 and b (a pressed line reads 0)
        0xF6, 0xF0,       // 0173 or $F0
        0xFE, 0xFF,       // 0175 cp $FF
        0x28, 0xDB,       // 0177 jr z, loop (nothing held)
        0x21, 0x00, 0xC0, // 0179 ld hl, $C000
        0x34,             // 017C inc (hl)
        0x18, 0xD5        // 017D jr loop
    )

    private fun build(cgbFlag: Int): ByteArray {
        val rom = ByteArray(0x8000)
        // Entry point at 0x100: nop, jp $0150.
        intArrayOf(0x00, 0xC3, 0x50, 0x01).forEachIndexed { i, b -> rom[0x100 + i] = b.toByte() }
        logo.forEachIndexed { i, b -> rom[0x104 + i] = b.toByte() }
        "TEST".toByteArray().copyInto(rom, 0x134)
        rom[0x143] = cgbFlag.toByte()
        // 0x147 cartridge type 0 (ROM only), 0x148 32 KiB, 0x149 no RAM: left as 0.
        var sum = 0
        for (i in 0x134..0x14C) sum = sum - rom[i] - 1
        rom[0x14D] = sum.toByte()
        code.forEachIndexed { i, b -> rom[0x150 + i] = b.toByte() }
        return rom
    }
}

/** Names a picked document, as a document provider does; tests serve its bytes through the resolver. */
class NameProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
