#!/usr/bin/env python3
"""Writes an R.java for each unpacked aar (from its R.txt and manifest package) for the tests.

Aars ship no R classes; an app's build makes them. Ids are made up but unique; styleable
indexes keep their values. Usage: gen_r.py AAR_DIR OUT_DIR
"""
import collections, os, re, sys

aar_dir, out_dir = sys.argv[1], sys.argv[2]
next_id = 0x7f000001
for name in sorted(os.listdir(aar_dir)):
    base = os.path.join(aar_dir, name)
    r_txt, manifest = os.path.join(base, "R.txt"), os.path.join(base, "AndroidManifest.xml")
    if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    types = collections.OrderedDict()
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, res_type, field, value = parts
        if kind == "int[]":
            count = len([v for v in value.strip(" {}\n").split(",") if v.strip()])
            values = ", ".join(str(next_id + i) for i in range(count))
            next_id += count
            types.setdefault(res_type, []).append(f"public static int[] {field} = {{ {values} }};")
        elif res_type == "styleable":
            types.setdefault(res_type, []).append(f"public static int {field} = {int(value, 0)};")
        else:
            types.setdefault(res_type, []).append(f"public static int {field} = {next_id};")
            next_id += 1
    folder = os.path.join(out_dir, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as out:
        out.write(f"package {package};\n\npublic final class R {{\n")
        for res_type, fields in types.items():
            out.write(f"    public static final class {res_type} {{\n")
            out.write("".join(f"        {f}\n" for f in fields))
            out.write("    }\n")
        out.write("}\n")
