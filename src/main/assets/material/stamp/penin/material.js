{"root": {"Name": "penin", "Type": 15, "ApplyFore": 1, "Iri": 30}}
