{"root": {"Name": "penout", "Type": 16, "ApplyFore": 1, "Nuki": 30}}
